/*
 * Drives the login screen through its form: the helper fills in the e-mail, password and server
 * fields and taps a button. Each test then checks which activity started, what Prefs stored and
 * what the stub server recorded.
 */
package org.elravia.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * The server field defaults to the stub's url plus a trailing slash. The first test expects
     * Prefs to hold the url without that slash.
     */
    private fun login(mail: String, pass: String, button: String, at: String = server.url + "/") = open(LoginActivity::class.java).apply {
        window.decorView.type("E-mail", mail); window.decorView.type("Password", pass)
        window.decorView.type("Server", at)
        tap(button)
    }

    @Test fun createAnAccountThenSignInLandsOnProfiles() {
        for (button in listOf("Create account", "Log in")) {
            val a = login(email, password, button)
            waitFor { a.isFinishing }
            assertEquals(ProfilesActivity::class.java.name, started()!!.component!!.className)
            assertEquals(server.url, Prefs.server(app))
            assertEquals(server.sessions.values.last().token, Prefs.token(app))
        }
        // Registering opens a session and logging in opens another, which makes two.
        assertEquals(2, server.sessions.size)
    }

    @Test fun aServerTypedWithACapitalisedSchemeKeepsIt() {
        val a = login(email, password, "Create account", "Http" + server.url.removePrefix("http"))
        waitFor { a.isFinishing }
        assertEquals("Http" + server.url.removePrefix("http"), Prefs.server(app))
    }

    @Test fun wrongPasswordShowsTheServersError() {
        Api(server.url, null).register(email, password)
        val a = login(email, "wrong-password", "Log in")
        waitFor { a.shows("Wrong e-mail or password") }
        assertNull(Prefs.token(app))
    }

    @Test fun emptyEmailIsRefusedBeforeAnyCall() {
        val a = login("", password, "Create account")
        settle()
        assertEquals(true, a.shows("Enter your e-mail and password"))
        // With no accounts on the server, the empty e-mail was refused before any request reached
        // it.
        assertEquals(0, server.accounts.size)
    }
}
