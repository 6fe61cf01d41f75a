/*
 * Exercises the profiles home screen against the stub server. Each test signs in, seeds profiles
 * through Api with the stored token, opens the screen, then drives cards, dialogs and menus. It
 * checks both the text shown and the server's in-memory accounts, sessions and profiles. The
 * helpers read the shared lateinit token, so every test sets it from signIn before calling api().
 * Results are awaited with waitFor rather than read at once, and long-press menu entries are
 * picked by index.
 */
package org.elravia.browser

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import org.elravia.stubs.ElraviaServer
import org.elravia.stubs.Start.Companion.find
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfilesTest : AppTest() {
    /**
     * Reading it before a test assigns it throws UninitializedPropertyAccessException, so signIn
     * must come first.
     */
    private lateinit var token: String
    private fun api() = Api(server.url, token)
    /**
     * Asserts a sign-out: no token is stored, and the last started activity is cls.
     */
    private fun signedOutTo(cls: Class<*>) {
        assertNull(Prefs.token(app))
        assertEquals(cls.name, started()!!.component!!.className)
    }

    /** Types [type] as the proxy type, picks Unique and saves; the stored profile is [name], socks5 and unique. */
    private fun saveAsSocks5Unique(a: ProfilesActivity, form: View, type: String, name: String): ElraviaServer.Profile {
        form.type("http or socks5", type)
        (find(form) { it is RadioButton && it.text.startsWith("Unique") } as RadioButton).isChecked = true
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { a.shows(name) }
        // single() also asserts that exactly one profile exists on the server, so callers must
        // have just one.
        return server.profiles.values.single().also { pr ->
            assertEquals(listOf(name, "socks5", "unique"), listOf(pr.name, pr.proxy!!.type, pr.fingerprintMode))
        }
    }

    @Test fun listShowsACardPerProfile() {
        token = signIn()
        api().createProfile("Shop", "10.1.2.3:8080:u:p")
        // An empty proxy string stores no proxy, which the card shows as No proxy.
        api().createProfile("Mail", "")
        val a = shown("Mail")
        for (t in listOf("Shop", "10.1.2.3:8080", "No proxy", "Not used yet")) assertTrue(t, a.shows(t))
        assertFalse(a.shows("No profiles yet"))
        // Each call removes the current first key of the LinkedHashMap, so two calls empty the
        // list.
        api().deleteProfile(server.profiles.keys.first()); api().deleteProfile(server.profiles.keys.first())
        shown("No profiles yet")
    }

    @Test fun loadErrors() {
        token = signIn()
        // The stub compares this with the version at the end of the User-Agent and answers 426
        // update_required when that version is older.
        server.minVersion = "1.1.0"
        home().get().also { waitFor { dialog.shows("Update required") } }
        server.minVersion = "1.0.0"
        // A suspended e-mail gets 403 with code suspended. The token is already gone before the
        // dialog is dismissed.
        server.suspended.add(email)
        home().get().also { waitFor { dialog.shows("Account unavailable") } }
        assertNull(Prefs.token(app))
        dialog.press(AlertDialog.BUTTON_POSITIVE); settle()
        signedOutTo(LoginActivity::class.java)
        // The stub has no session for this token and answers 401, so the screen signs out and
        // finishes.
        Prefs.signIn(app, server.url, "revoked", email)
        home().get().also { a -> waitFor { a.isFinishing } }
        signedOutTo(LoginActivity::class.java)
        Prefs.signIn(app, server.url, token, email)
        // With the server stopped, the request cannot connect.
        server.stop()
        shown("Can't reach the server")
    }

    @Test fun createWithABlankNameAChosenProxyTypeAndPastThePlanLimit() {
        token = signIn()
        val a = shown("No profiles yet")
        a.tap("+ New")
        val form = dialog.window!!.decorView
        // The proxy is filled in so that the saved profile has a proxy whose type the helper sets.
        form.type("host:port:user:pass  (leave empty for none)", "10.1.2.3:1080")
        // A blank name is saved by the stub as New profile.
        saveAsSocks5Unique(a, form, "socks5", "New profile")
        // These two reach the Free plan's limit of 3, so the next save gets 403 plan_limit.
        api().createProfile("Two", ""); api().createProfile("Three", "")
        a.tap("+ New")
        val edit = dialog
        edit.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { dialog.shows("Plan limit reached") }
        // The form must still be showing behind the error.
        assertTrue(edit.isShowing)
        assertEquals(3, server.profiles.size)
    }

    @Test fun editThenRemoveTheProxy() {
        token = signIn()
        api().createProfile("Shop", "10.1.2.3:8080")
        val a = shown("Shop")
        // Menu item 1 opens the edit form used below.
        longPress(a, "Shop", 1)
        val edit = dialog.window!!.decorView
        edit.type("Profile name (e.g. Facebook US 1)", "Shop EU")
        // The type is typed with spaces and capitals, yet socks5 is stored, so the app trims and
        // lowercases it.
        val pr = saveAsSocks5Unique(a, edit, " SOCKS5 ", "Shop EU")
        longPress(a, "Shop EU", 1)
        // The neutral button removes the proxy. pr is the stub's own object, so its proxy becomes
        // null.
        dialog.press(AlertDialog.BUTTON_NEUTRAL)
        waitFor { a.shows("No proxy") }
        assertNull(pr.proxy)
    }

    @Test fun deleteAProfileAndLogOut() {
        token = signIn()
        api().createProfile("Shop", "")
        val a = shown("Shop")
        // Menu item 3 deletes the profile after the positive button confirms.
        longPress(a, "Shop", 3)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { a.shows("No profiles yet") }
        assertTrue(server.profiles.isEmpty())
        // Item 2 of the ⋮ menu logs out.
        a.tap("⋮"); shadowOf(dialog).clickOnItem(2)
        signedOutTo(LoginActivity::class.java)
    }

    @Test fun announcements() {
        token = signIn()
        // Three once-only announcements for android_home, one per style: embedded (6), popup (7)
        // and bottom (8).
        server.announcements["android_home"] = JSONArray()
            .put(JSONObject().put("id", 6).put("style", "embedded").put("title", "New in Elravia").put("repeatMode", "once"))
            .put(JSONObject().put("id", 7).put("style", "popup").put("title", "Welcome").put("body", "Profiles sync now").put("repeatMode", "once"))
            .put(JSONObject().put("id", 8).put("style", "bottom").put("title", "Try Pro").put("repeatMode", "once"))
        val a = home().get()
        waitFor { "6:view" in server.events && a.shows("New in Elravia") }
        // Runs whatever the main looper has posted with a delay of up to 2 seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        waitFor { dialog.isShowing && dialog.shows("Profiles sync now") && "7:view" in server.events }
        assertTrue(dialog.shows("Welcome"))
        dialog.press(AlertDialog.BUTTON_NEGATIVE)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val content = a.findViewById<FrameLayout>(android.R.id.content)!!
        // The bottom announcement becomes a second child of the content frame.
        waitFor { content.childCount == 2 && content.getChildAt(1).shows("Try Pro") }
        // Opening home again must send no new view events, since each announcement is once.
        home().get(); settle()
        assertEquals(listOf("6:view", "7:view", "8:view"), server.events)
    }

    @Test fun aCrashIsSavedThenSentOnTheNextStart() {
        token = signIn()
        // Calls the installed default handler directly, as an uncaught crash would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val sp = app.getSharedPreferences("vb", Context.MODE_PRIVATE)
        // The handler saves the trace under crash in the vb preferences.
        assertTrue(sp.getString("crash", "")!!.contains("boom"))
        home()
        // On the next start the trace is posted to the server and the saved key is removed.
        waitFor { server.crashes.isNotEmpty() && !sp.contains("crash") }
        assertTrue(server.crashes.single().getString("trace").contains("IllegalStateException: boom"))
    }
}
