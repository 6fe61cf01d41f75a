/*
 * Shows the server's admin panel in a WebView below a dark top bar that holds a back control and a
 * title. onCreate closes the screen at once when no token is stored. Otherwise it loads the server
 * base, the auth bridge path and the URL-encoded token. Links with the same scheme and authority
 * as the server stay in the WebView, and any other link goes out through an ACTION_VIEW intent.
 * File inputs open a system picker under request code 41, and fileCb holds the page's callback
 * until onActivityResult answers it.
 */
package org.elravia.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

/**
 * In-app view of the admin panel, opened through the auth bridge with the stored token.
 * JavaScript, DOM storage and file uploads are enabled; navigation off the panel origin
 * opens externally.
 */
@SuppressLint("SetJavaScriptEnabled")
class AdminActivity : Activity() {

    private lateinit var web: WebView
    /**
     * The page's pending file-chooser callback. onShowFileChooser sets it and onActivityResult
     * answers and clears it, so at most one is outstanding.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tok = Prefs.token(this)
        // If there is no token, the screen closes before any view is built and web stays
        // uninitialised, which is why onBackPressed and onDestroy check isInitialized.
        if (tok.isNullOrEmpty()) { finish(); return }
        val base = Prefs.server(this).trimEnd('/')

        // Top bar: back + title.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFEEF1F7.toInt()) }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0xFF161A33.toInt())
            setPadding(Ui.dp(this@AdminActivity, 8), Ui.dp(this@AdminActivity, 6), Ui.dp(this@AdminActivity, 12), Ui.dp(this@AdminActivity, 6))
            gravity = Gravity.CENTER_VERTICAL
        }
        bar.addView(TextView(this).apply {
            text = "‹"; textSize = 22f; setTextColor(Color.WHITE)
            setPadding(Ui.dp(this@AdminActivity, 10), Ui.dp(this@AdminActivity, 4), Ui.dp(this@AdminActivity, 14), Ui.dp(this@AdminActivity, 4))
            contentDescription = "Back"; setOnClickListener { finish() }
        })
        bar.addView(TextView(this).apply {
            text = "Admin panel"; textSize = 17f; setTextColor(Color.WHITE)
            paint.isFakeBoldText = true
        })
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = true
            webViewClient = object : WebViewClient() {
                // Keep navigation on the panel origin in-WebView; anything else opens externally.
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    val url = req.url; val home = Uri.parse(base)
                    if (url.scheme.equals(home.scheme, true) && url.authority.equals(home.authority, true)) return false
                    // If no app can open the URL, the exception is swallowed and the navigation is
                    // simply dropped, because true is still returned.
                    try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // <input type=file>: hand the picker to the system.
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                    // An earlier unanswered callback is completed with null before it is replaced,
                    // so that request is cancelled rather than left hanging.
                    fileCb?.onReceiveValue(null); fileCb = cb
                    // true tells the WebView this activity will answer the callback. If the picker
                    // cannot start, the callback is cleared and false is returned.
                    return try { startActivityForResult(p.createIntent(), 41); true }
                    catch (e: Exception) { fileCb = null; false }
                }
            }
        }
        // Height 0 with weight 1 lets the WebView fill all the vertical space left under the bar.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        Ui.fitSystemBars(root, 0xFF161A33.toInt())

        // Encoding keeps characters such as '/' or '&' in the token from breaking the URL.
        web.loadUrl(base + Auth.BRIDGE_PATH + Uri.encode(tok))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 41) {
            // parseResult yields the chosen Uris, or null on cancel, so the page always gets an
            // answer.
            fileCb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCb = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView's history and only leaves the screen once there is nothing
        // to go back to.
        if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        if (::web.isInitialized) {
            // Detach the WebView from the view tree before destroying it.
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }
}
