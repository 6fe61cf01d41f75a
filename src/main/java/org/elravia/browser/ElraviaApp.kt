/*
 * Saves the stack trace of any uncaught exception in the "vb" shared preferences, then passes the
 * crash to the handler installed before. On a later run, sendPendingCrash posts the stored trace
 * with device, Android and WebView details on a background call, and removes it only when the
 * result is non-null, so a failed upload is retried next time.
 */
package org.elravia.browser

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject

/** Crash sigortası: yakalanmamış çökme → stack iz yerele yazılır, sonraki açılışta sunucuya gider. */
class ElraviaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Kept so the earlier handler still runs after the trace is saved.
        val next = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                saveCrash(this, "thread=" + t.name + "\n" + sw)
            } catch (_: Throwable) {}
            next?.uncaughtException(t, e)
        }
    }
    companion object {
        fun saveCrash(c: Context, trace: String) {
            // commit() writes synchronously because the process may end right after this call;
            // traces are cut to 20000 characters.
            c.getSharedPreferences("vb", MODE_PRIVATE).edit().putString("crash", trace.take(20000)).commit()
        }
        fun sendPendingCrash(c: Context) {
            val sp = c.getSharedPreferences("vb", MODE_PRIVATE)
            val trace = sp.getString("crash", null) ?: return
            Api.bg({
                val api = Api.of(c)
                val body = JSONObject().put("platform", "android").put("version", BuildConfig.VERSION_NAME)
                val device = Prefs.deviceName()
                val release = Build.VERSION.RELEASE
                var webView: String? = "?"
                try {
                    // If the package is missing, the lookup throws and webView stays "?".
                    webView = c.packageManager.getPackageInfo("com.google.android.webview", 0).versionName
                } catch (_: Exception) {}
                api.call("POST", "/api/app/crash", body
                    .put("device", device + " / Android " + release + " / WebView " + webView)
                    .put("trace", trace))
            }) { result, _ -> if (result != null) sp.edit().remove("crash").apply() }
        }
    }
}
