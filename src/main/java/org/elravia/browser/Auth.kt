package org.elravia.browser

/** Server paths that sign a web page in with the app's token. */
object Auth {
    /** The url-encoded token is appended to this path; the server answers with the admin panel, signed in. */
    const val BRIDGE_PATH = "/auth/bridge?token="
}
