/*
 * Provides a blocking JSON client for the server's API. call opens one HttpURLConnection per
 * request, adds the headers and timeouts, sends an optional JSON body, and returns the parsed
 * object or throws ApiError for status 400 and above. The named methods map account, profile and
 * lock operations onto paths; checkout, heartbeat, saveState and release all carry a profile id,
 * and the last three also take a lockId. Because call blocks, callers go through bg, which runs
 * work on a shared cached pool and posts the result or exception to the main looper. Every
 * response's Date header also refreshes the shared clockSkewMs.
 */
package org.elravia.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Tiny synchronous JSON HTTP client + background runner. Call off the main thread ([bg]). */
class Api(private val server: String, private val token: String?) {

    /**
     * timeoutMs only sets the read timeout, while the connect timeout is fixed at 15 s. A
     * successful response whose body is not JSON is returned as {"error": first 200 chars} instead
     * of throwing.
     */
    fun call(method: String, path: String, body: JSONObject? = null, timeoutMs: Int = 20000): JSONObject {
        val conn = URL(server + path).openConnection() as HttpURLConnection
        try {
            // PATCH, and DELETE with a body, go out as POST with X-HTTP-Method-Override.
            if (method == "PATCH" || (method == "DELETE" && body != null)) {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", method)
            } else {
                conn.requestMethod = method
            }
            conn.connectTimeout = 15000
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "ElraviaBrowser-Android/" + BuildConfig.VERSION_NAME)
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Track device-vs-server clock offset from the response's Date header.
            val serverDate = conn.getHeaderFieldDate("Date", 0L)
            // For example, a device clock at 10:00:05 and a server Date of 10:00:00 give a skew of
            // +5000. A missing or unparseable header returns 0, and the previous skew is then
            // kept.
            if (serverDate > 0) clockSkewMs = System.currentTimeMillis() - serverDate
            // errorStream can be null, and that case ends up as empty text.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("error", text.take(200)) }
            if (code >= 400) {
                // An empty error body fails to parse, gives {"error": ""}, and falls back to a
                // message like "Server error (403)" with a null code.
                val msg = json.optString("error", "").ifEmpty { "Server error ($code)" }
                val c = json.optString("code", "")
                throw ApiError(code, msg, c.ifEmpty { null })
            }
            return json
        } finally {
            // Runs on both return and throw, so every request releases its connection.
            conn.disconnect()
        }
    }

    // --- Auth ---
    fun login(email: String, password: String): JSONObject =
        call("POST", "/api/app/login", JSONObject().put("email", email).put("password", password).put("device", Prefs.deviceName()))

    fun register(email: String, password: String): JSONObject =
        call("POST", "/api/app/register", JSONObject().put("email", email).put("password", password).put("device", Prefs.deviceName()))

    /** Report geolocation data for a profile. */
    fun reportGeo(id: String, geo: JSONObject): JSONObject = call("POST", "/api/profiles/$id", geo)

    // --- Account ---
    fun overview(): JSONObject = call("GET", "/api/me/overview")
    fun signOutDevice(id: String): JSONObject = call("DELETE", "/api/me/devices/$id")
    fun logout(): JSONObject = call("POST", "/api/app/logout", JSONObject())
    fun changePassword(current: String, new: String): JSONObject =
        call("POST", "/api/me/password", JSONObject().put("current", current).put("password", new))
    /** Permanently delete the account; sends the current [password] along. */
    fun deleteAccount(password: String): JSONObject =
        call("DELETE", "/api/me", JSONObject().put("password", password))

    // --- Profiles ---
    fun profiles(): JSONArray = call("GET", "/api/profiles").getJSONArray("profiles")
    fun createProfile(name: String, proxy: String, proxyType: String = "http", fingerprintMode: String = "natural"): JSONObject =
        call("POST", "/api/profiles", JSONObject().put("name", name).put("proxy", proxy)
            .put("proxyType", proxyType).put("fingerprintMode", fingerprintMode)).getJSONObject("profile")
    fun updateProfile(id: String, fields: JSONObject): JSONObject =
        call("PATCH", "/api/profiles/$id", fields).getJSONObject("profile")
    fun deleteProfile(id: String): JSONObject = call("DELETE", "/api/profiles/$id")
    /**
     * Returns null when "proxy" is missing or is not an object.
     */
    fun proxyDetails(id: String): JSONObject? = call("GET", "/api/profiles/$id/proxy").optJSONObject("proxy")

    // --- Locks ---
    fun checkout(id: String, force: Boolean): JSONObject =
        call("POST", "/api/profiles/$id/checkout",
            JSONObject().put("device", Prefs.deviceName()).put("platform", "android").put("force", force),
            timeoutMs = 40000)

    /**
     * Needs the lockId that was issued for this profile.
     */
    fun heartbeat(id: String, lockId: String): JSONObject =
        call("POST", "/api/profiles/$id/heartbeat", JSONObject().put("lockId", lockId))

    /**
     * history is sent only when it is non-null, so leaving it out omits the key entirely. The save
     * uses "merge" mode and the same 40 s read timeout as checkout.
     */
    fun saveState(id: String, lockId: String, cookies: JSONArray, hosts: JSONArray, release: Boolean, history: JSONArray? = null): JSONObject =
        call("PUT", "/api/profiles/$id/state",
            JSONObject().put("lockId", lockId).put("mode", "merge")
                .put("cookies", cookies).put("observedHosts", hosts)
                .put("release", release).put("device", Prefs.deviceName()).also { o -> if (history != null) o.put("history", history) },
            timeoutMs = 40000)

    /**
     * Frees the profile's lock by sending the lockId along with the release call.
     */
    fun release(id: String, lockId: String): JSONObject =
        call("POST", "/api/profiles/$id/release", JSONObject().put("lockId", lockId))

    // --- Clock skew, background runner ---
    companion object {
        /** Device clock − server clock, ms. Updated from every response's Date header. 0 until the first call. */
        @Volatile var clockSkewMs: Long = 0L

        // A null stored token means requests go out with no Authorization header.
        fun of(c: Context) = Api(Prefs.server(c), Prefs.token(c))

        // The cached pool makes threads on demand, so bg jobs can run at the same time with no
        // ordering between them.
        private val pool = Executors.newCachedThreadPool()
        private val main = Handler(Looper.getMainLooper())

        /** Run a blocking API call off the UI thread, then deliver the result (or error) on main. */
        fun <T> bg(work: () -> T, done: (T?, Exception?) -> Unit) {
            pool.execute {
                try {
                    val r = work()
                    // A successful work that returns null arrives as (null, null), and only a
                    // non-null exception marks a failure.
                    main.post { done(r, null) }
                } catch (e: Exception) {
                    main.post { done(null, e) }
                }
            }
        }

        /**
         * Canonicalise the server URL the user typed: trim, strip trailing slashes, and prepend
         * https:// when no scheme was given.
         */
        fun normalizeServer(input: String): String {
            val s = input.trim().trimEnd('/')
            if (s.isEmpty()) return s
            // Bare host -> https://host. http(s):// -> kept as typed.
            return when {
                s.startsWith("http://", true) || s.startsWith("https://", true) -> s
                else -> "https://$s"
            }
        }
    }
}
