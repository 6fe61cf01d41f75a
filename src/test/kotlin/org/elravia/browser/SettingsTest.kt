/*
 * Covers the settings screen against the stub server: the overview, signing out another device,
 * changing the password, logging out, deleting the account, the upgrade route and the admin
 * panel's WebView. settings() signs in and makes a second session through pcToken, opens settings
 * from home's ⚙ and waits until the Windows PC session is listed. Toasts are read through
 * ShadowToast. toastAfter resets it first, so only toasts from the action count.
 */
package org.elravia.browser

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.elravia.stubs.Start.Companion.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /**
     * Token of the second session, used to see whether sign-outs elsewhere reach it.
     */
    private lateinit var pc: String

    /** Signs in here and on the PC, then opens settings with the home screen's ⚙. */
    private fun settings(): SettingsActivity {
        // Signs in only when no token is stored, so a second call in the same test reuses both
        // sessions.
        if (Prefs.token(app) == null) { signIn(); pc = pcToken() }
        shown("No profiles yet").tap("⚙")
        // The activity is built from the intent that tapping ⚙ started.
        return open(SettingsActivity::class.java, started()).also { s -> waitFor { s.shows("Windows PC") } }
    }
    /**
     * Resets ShadowToast before the action, then waits for at least one toast so the latest text
     * belongs to that action.
     */
    private fun toastAfter(action: () -> Unit): String? { ShadowToast.reset(); action(); waitFor { ShadowToast.shownToastCount() > 0 }; return ShadowToast.getTextOfLatestToast() }
    /**
     * The stub keys sessions by token, so membership means the token is still signed in.
     */
    private fun signedIn(token: String) = token in server.sessions

    @Test fun overviewShowsAccountPlanUsageDevicesAndUpdate() {
        // An android version above the app's own makes the update link appear. The windows version
        // must not be shown.
        server.latestVersion = "1.0.30"; server.windowsVersion = "2.0.0"
        val s = settings().also { s -> waitFor { s.shows("New version") || s.shows("You have the newest version") } }
        for (t in listOf(email, "Free", "Active", "Signed-in devices", "Never", Prefs.deviceName(), "This device", "Windows PC",
                "support@elravia.example", "Download update (1.0.30)", server.url)) assertTrue(t, s.shows(t))
        assertFalse(s.shows("2.0.0"))
    }

    @Test fun signOutAnotherDevice() {
        settings().tap("Sign out")
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { !signedIn(pc) }
        // The stub answers 401 to the signed-out token, and Api throws that as ApiError.
        assertEquals(401, runCatching { Api(server.url, pc).profiles() }.exceptionOrNull().let { (it as ApiError).status })
    }

    @Test fun changePassword() {
        val s = settings()
        fun attempt(current: String, new: String) = toastAfter {
            s.tap("Change password")
            dialog.window!!.decorView.type("Current password", current)
            dialog.window!!.decorView.type("New password (8+ characters)", new)
            dialog.press(AlertDialog.BUTTON_POSITIVE)
            settle()
        }
        // The app rejects this itself: the message differs from the stub's own 400 text.
        assertEquals("New password must be at least 8 characters", attempt(password, "short"))
        // The stub's 403 text for a wrong current password is shown unchanged.
        assertEquals("Your current password is wrong", attempt("wrong-one", "long-enough"))
        assertTrue(signedIn(pc))
        // The stub removes every other session of the account, so pc is signed out.
        assertEquals("Password changed. Your other devices were signed out.", attempt(password, "long-enough"))
        assertEquals("long-enough", server.accounts.getValue(email).password)
        assertFalse(signedIn(pc))
    }

    @Test fun logOutOfThisDevice() {
        settings().tap("Log out of this device")
        // Read before confirming, while the session still exists.
        val token = server.sessions.values.first().token
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { Prefs.token(app) == null }
        assertEquals(LoginActivity::class.java.name, started()!!.component!!.className)
        assertFalse(signedIn(token))
    }

    @Test fun deleteTheAccount() {
        val s = settings()
        // The wrong password first gives a Wrong password toast. The right one then deletes the
        // account and clears the token.
        for (pass in listOf("wrong-one", password)) {
            s.tap("Delete my account")
            dialog.window!!.decorView.type("Your password", pass)
            dialog.press(AlertDialog.BUTTON_POSITIVE)
        }
        waitFor { server.accounts.isEmpty() && Prefs.token(app) == null }
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
    }

    @Test fun plansAndTheWayToUpgrade() {
        // Each case sets one route and blanks the other two. The phone number loses its plus and
        // spaces in the wa.me link, so +49 151 234 becomes 49151234.
        val ways = listOf(Triple("https://elravia.example/upgrade", "", "") to "https://elravia.example/upgrade",
            Triple("", "+49 151 234", "") to "https://wa.me/49151234?text=", Triple("", "", "sales@elravia.example") to "mailto:sales@elravia.example")
        for ((way, target) in ways) {
            server.upgradeUrl = way.first; server.whatsapp = way.second; server.supportEmail = way.third
            settings().tap("Upgrade plan")
            assertTrue(dialog.shows("Free") && dialog.shows("(current)") && dialog.shows("Pro"))
            dialog.press(AlertDialog.BUTTON_POSITIVE); settle()
            // Drains the started intents and keeps the last one, the view intent.
            val view = generateSequence { started() }.last()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.dataString, view.dataString!!.startsWith(target))
        }
    }

    @Test fun onlyAnAdminOpensTheAdminPanel() {
        assertFalse(settings().shows("Open admin panel"))
        // Built the way the app loads it, with the stored token URL-encoded.
        val bridge = server.url + Auth.BRIDGE_PATH + Uri.encode(Prefs.token(app))
        // A token whose e-mail is not an admin gets 403.
        assertEquals(403, (URL(bridge).openConnection() as HttpURLConnection).responseCode)
        // After this the next settings() shows the admin button.
        server.admins += email
        settings().tap("Open admin panel")
        val admin = open(AdminActivity::class.java, started())
        assertEquals(bridge, shadowOf(find(admin.window.decorView) { it is WebView } as WebView).lastLoadedUrl)
        assertTrue(URL(bridge).readText().contains("<h1>Admin panel</h1>"))
    }

    @Test fun theAdminPanelOpensOtherSitesOutside() {
        Prefs.signIn(app, "https://elravia.example", "token", email)
        val web = find(open(AdminActivity::class.java).window.decorView) { it is WebView } as WebView
        // Passes a request to the WebView's client. false from shouldOverrideUrlLoading means the
        // WebView loads the url itself.
        fun staysInside(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }).not()
        assertTrue(staysInside("https://elravia.example/users"))
        // A host that only begins with the server's host counts as outside and opens through a
        // view intent.
        assertFalse(staysInside("https://elravia.example.net/users"))
        assertEquals("https://elravia.example.net/users", started()!!.dataString)
    }
}
