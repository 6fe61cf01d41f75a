package org.elravia.browser

import java.io.IOException

/** HTTP/business error carrying an optional machine code. */
class ApiError(val status: Int, message: String, val code: String? = null) : IOException(message)
