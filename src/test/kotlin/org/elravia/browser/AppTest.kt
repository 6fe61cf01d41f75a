package org.elravia.browser

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.elravia.stubs.ElraviaServer
import org.elravia.stubs.Start.Companion.find
import org.elravia.stubs.Start.Companion.screen
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app under Robolectric against the server stand-in, with the helpers that its tests share. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = ElraviaServer().start()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val email = "ann@example.com"
    val password = "password1"

    @After fun stopServer() = server.stop()

    /** Creates the account on the stand-in and signs this device in, as LoginActivity does. */
    fun signIn(): String = Api(server.url, null).register(email, password).getString("token")
        .also { Prefs.signIn(app, server.url, it, email) }

    /** The same account signed in on a second device, as the PC app does. */
    fun pcToken(): String = Api(server.url, null).call("POST", "/api/app/login",
        JSONObject().put("email", email).put("password", password).put("device", "Windows PC")).getString("token")

    fun home() = Robolectric.buildActivity(ProfilesActivity::class.java).setup()
    fun shown(text: String) = home().get().also { a -> waitFor { a.shows(text) } }

    fun card(a: ProfilesActivity, name: String) = find(a.window.decorView) { it.isLongClickable && it.shows(name) && !it.shows("Elravia") }!!

    /** Long-presses the card of [name] and picks [item] of its menu. */
    fun longPress(a: ProfilesActivity, name: String, item: Int) {
        card(a, name).performLongClick()
        shadowOf(dialog).clickOnItem(item)
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Runs the main looper until [done] holds, giving background calls time to answer. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (try { done() } catch (_: NullPointerException) { false }) return
            check(System.currentTimeMillis() < end) { "timed out; showing: " + ShadowAlertDialog.getLatestAlertDialog()?.let { screen(it.window!!.decorView) + shadowOf(it).message } }
            Thread.sleep(10)
        }
    }

    /** Lets calls under way answer when there is nothing to wait for. */
    fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    fun started(): Intent? = shadowOf(app).nextStartedActivity

    fun View.shows(text: String) = screen(this).any { text in it }
    fun Activity.shows(text: String) = window.decorView.shows(text)
    /** Clicks the outermost clickable view that shows [text] as one of its lines. */
    fun View.tap(text: String) = find(this) { it.isClickable && text in screen(it) }!!.performClick()
    fun Activity.tap(text: String) = window.decorView.tap(text)
    fun View.type(hint: String, text: String) = (find(this) { it is EditText && it.hint == hint } as EditText).setText(text)

    val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()
    fun AlertDialog.shows(text: String) = window!!.decorView.shows(text) || shadowOf(this).message?.contains(text) == true ||
        shadowOf(this).title?.contains(text) == true
    /** Presses a dialog's button once its show listener, which may set the button's handler, has run. */
    fun AlertDialog.press(which: Int) { shadowOf(Looper.getMainLooper()).idle(); getButton(which).performClick() }
}
