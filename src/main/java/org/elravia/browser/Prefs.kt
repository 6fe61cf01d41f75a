package org.elravia.browser

import android.content.Context
import android.os.Build

/** The sign-in kept on this device, in the "vb" preferences: server, token and e-mail. */
object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("vb", Context.MODE_PRIVATE)

    fun server(c: Context): String = sp(c).getString("server", null) ?: BuildConfig.DEFAULT_SERVER
    fun token(c: Context): String? = sp(c).getString("token", null)
    fun email(c: Context): String = sp(c).getString("email", null).orEmpty()

    fun signIn(c: Context, server: String, token: String, email: String) {
        sp(c).edit().putString("server", server).putString("token", token).putString("email", email).apply()
    }

    /** Forgets the token and e-mail; the server stays for the next sign-in. */
    fun logout(c: Context) {
        sp(c).edit().remove("token").remove("email").apply()
    }

    /** The name this device signs in under, e.g. "Google Pixel 8". */
    fun deviceName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
}
