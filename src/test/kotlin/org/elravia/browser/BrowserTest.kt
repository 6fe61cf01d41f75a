package org.elravia.browser

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import java.net.ServerSocket
import java.time.Duration
import org.elravia.stubs.Start.Companion.find
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BrowserTest : AppTest() {
    private val home by lazy {
        val token = signIn()
        val pr = server.profiles.getValue(Api(server.url, token).createProfile("Shop", "").getString("id"))
        pr.cookies += JSONObject().put("domain", "shop.example").put("name", "sid").put("value", "abc").put("path", "/")
            .put("expires", System.currentTimeMillis() + 86_400_000)
        pr.history += JSONObject().put("url", "https://shop.example/cart").put("title", "Cart").put("visits", 3).put("last", 1000)
        home().also { c -> waitFor { c.get().shows("Shop") } }
    }
    private val profile get() = server.profiles.values.single()
    private val pending get() = app.getSharedPreferences("vb_pending", Context.MODE_PRIVATE).all
    private val cookies get() = CookieManager.getInstance()

    /** Taps the profile's card and starts the browser that it asks for. */
    private fun browse(): BrowserActivity {
        card(home.get(), "Shop").performClick()
        return open(BrowserActivity::class.java, started())
    }
    private val BrowserActivity.web get() = find(window.decorView) { it is WebView } as WebView
    private fun opened(b: BrowserActivity) = waitFor { shadowOf(b.web).lastLoadedUrl != null }
    private fun pcTakesOver() = Api(server.url, pcToken()).call("POST", "/api/profiles/${profile.id}/checkout",
        JSONObject().put("device", "Windows PC").put("force", true))

    @Test fun openingSetsTheLoginsAndTakesTheLock() {
        val b = browse(); opened(b)
        assertEquals("https://shop.example/cart", shadowOf(b.web).lastLoadedUrl)
        assertTrue(cookies.getCookie("https://shop.example/").contains("sid=abc"))
        assertEquals(Prefs.deviceName(), profile.lock!!.device)
    }

    @Test fun leavingSendsTheStateAndReleasesTheLock() {
        val b = browse(); opened(b)
        shadowOf(b.web).webViewClient.onPageStarted(b.web, "https://news.example/today", null)
        cookies.setCookie("https://news.example/", "seen=1")
        b.onBackPressed()
        assertTrue(b.isFinishing)
        assertNull(cookies.getCookie("https://shop.example/"))
        home.pause().resume()
        waitFor { profile.lock == null && pending.isEmpty() }
        assertEquals(listOf("sid=abc", "seen=1"), profile.cookies.map { it.getString("name") + "=" + it.getString("value") })
        assertTrue(profile.history.any { it.getString("url") == "https://news.example/today" })
    }

    @Test fun aProfileOpenElsewhereIsTakenOverAfterYes() {
        home; pcTakesOver()
        browse()
        waitFor { dialog.shows("This profile is open on Windows PC.") }
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        waitFor { profile.lock?.device == Prefs.deviceName() }
    }

    @Test fun aLostLockClosesTheBrowserWithoutSaving() {
        val b = browse(); opened(b)
        pcTakesOver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { b.isFinishing }
        assertEquals("This profile was opened on another device.", ShadowToast.getTextOfLatestToast())
        assertTrue(pending.isEmpty())
        assertEquals("Windows PC", profile.lock!!.device)
    }

    @Test fun aStateThatCannotReachTheServerIsKeptForLater() {
        val b = browse(); opened(b)
        b.onBackPressed()
        val deadPort = ServerSocket(0).use { it.localPort }
        Prefs.signIn(app, "http://127.0.0.1:$deadPort", Prefs.token(app)!!, email)
        home.pause().resume()
        waitFor { home.get().shows("Can't reach the server") }
        assertEquals(1, pending.size)
        Prefs.signIn(app, server.url, Prefs.token(app)!!, email)
        home.pause().resume()
        waitFor { profile.lock == null && pending.isEmpty() }
    }

    @Test fun typingShowsSuggestionsFromHistory() {
        val b = browse(); opened(b)
        val address = find(b.window.decorView) { it is EditText } as EditText
        address.requestFocus()
        address.setText("shop")
        assertTrue(b.shows("shop.example/cart"))
        b.tap("shop.example")
        assertEquals("https://shop.example/", shadowOf(b.web).lastLoadedUrl)
        address.setText("news.example")
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://news.example", shadowOf(b.web).lastLoadedUrl)
    }
}
