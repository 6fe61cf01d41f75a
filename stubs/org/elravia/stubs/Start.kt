/*
 * The start, not a test: runs the Elravia server and geo-IP stand-ins, then the app under
 * Robolectric, its Android host here: ElraviaApp and the launcher ProfilesActivity, following the
 * screens that it opens. The server field of the sign-in screen is pointed at the server stand-in,
 * and what the screen shows is printed. Run by the README's start command.
 */
package org.elravia.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.elravia.browser.ProfilesActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val server = ElraviaServer().start()
        val geo = GeoServer().start()
        System.setProperty("elravia.geoUrl", geo.url)
        println("Elravia server stand-in: ${server.url}   geo-IP stand-in: ${geo.url}")
        println("Application: " + RuntimeEnvironment.getApplication().javaClass.name)
        var act: Activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        while (true) {
            val next = shadowOf(act).nextStartedActivity ?: break
            println("${act.javaClass.simpleName} opened ${next.component?.shortClassName}")
            @Suppress("UNCHECKED_CAST")
            act = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        find(act.window.decorView) { it is EditText && it.hint == "Server" }?.let { (it as EditText).setText(server.url) }
        println("── ${act.javaClass.simpleName} ──")
        screen(act.window.decorView).forEach { println("  $it") }
        server.stop(); geo.stop()
    }

    companion object {
        /** What a screen shows, top to bottom: each text, an empty field as [its hint]. */
        fun screen(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is EditText && v.text.isEmpty() -> listOf("[${v.hint}]")
            v is TextView -> listOfNotNull(v.text.toString().ifEmpty { null })
            v is ViewGroup -> (0 until v.childCount).flatMap { screen(v.getChildAt(it)) }
            else -> emptyList()
        }

        /** The first view, depth first, that [match] takes. */
        fun find(v: View, match: (View) -> Boolean): View? = when {
            match(v) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
            else -> null
        }
    }
}
