/*
 * Stand-in for the Elravia server, which can't be had here. It keeps accounts, device sessions,
 * profiles, locks, logins, history, announcements and crash reports in memory, and serves exactly
 * the requests that the app's Api and its callers make, with the keys that the code reads. It runs
 * on a free loopback port with the JDK's own HTTP server; a run points the app at [url].
 * Settings (minimum app version, suspended accounts, admins, support contacts, newest version,
 * announcements) are plain fields.
 */
package org.elravia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.elravia.browser.Auth
import org.json.JSONArray
import org.json.JSONObject

class ElraviaServer {
    class Plan(val id: String, val name: String, val profiles: Int, val devices: Int, val features: List<String>)
    class Account(val email: String, var password: String, val created: Long = System.currentTimeMillis()) {
        var plan = "free"
        var planExpires: Long? = null
        var lastSync: Long? = null
    }
    class Session(val id: String, val token: String, val email: String, val device: String, val since: Long = System.currentTimeMillis())
    class Proxy(var type: String, val host: String, val port: Int, val user: String, val pass: String) {
        var geo: JSONObject? = null
    }
    class Lock(val id: String, val session: String, val device: String)
    class Profile(val id: String, val owner: String, var name: String, val color: String) {
        var proxy: Proxy? = null
        var fingerprintMode = "natural"
        var lock: Lock? = null
        val cookies = mutableListOf<JSONObject>()
        val history = mutableListOf<JSONObject>()
        val hosts = linkedSetOf<String>()
    }
    class Fail(val status: Int, message: String, val code: String? = null) : Exception(message)

    val plans = listOf(
        Plan("free", "Free", 3, 2, listOf("3 browser profiles", "A proxy for each profile", "Sync between PC and phone")),
        Plan("pro", "Pro", 25, 5, listOf("25 browser profiles", "5 devices", "Priority support")),
        Plan("team", "Team", 200, 20, listOf("200 browser profiles", "20 devices", "Shared accounts")),
    )
    val accounts = LinkedHashMap<String, Account>()
    val sessions = LinkedHashMap<String, Session>()
    val profiles = LinkedHashMap<String, Profile>()

    // Settings of the stand-in.
    var minVersion = "1.0.0"
    val suspended = mutableSetOf<String>()
    val admins = mutableSetOf<String>()
    var whatsapp = ""
    var supportEmail = "support@elravia.example"
    var upgradeUrl = ""
    var latestVersion = "1.0.23"
    var windowsVersion = "1.0.23"
    val announcements = HashMap<String, JSONArray>()

    // What the app sent.
    val events = mutableListOf<String>()
    val crashes = mutableListOf<JSONObject>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    private val colors = listOf("#6366f1", "#0ea5e9", "#16a34a", "#d97706", "#db2777")

    fun start(): ElraviaServer {
        http.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val path = ex.requestURI.path
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        var status = 200
        var html: String? = null
        val out: JSONObject = try {
            if (path == Auth.BRIDGE_PATH.substringBefore('?')) {
                html = bridge(query(ex)["token"]); JSONObject()
            } else route(ex, method, path.trimEnd('/').split('/').drop(1), body)
        } catch (f: Fail) {
            status = f.status
            JSONObject().put("error", f.message).also { if (f.code != null) it.put("code", f.code) }
        } catch (e: Exception) {
            status = 500
            JSONObject().put("error", e.toString())
        }
        val bytes = (html ?: out.toString()).toByteArray()
        ex.responseHeaders.add("Content-Type", if (html != null) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun route(ex: HttpExchange, method: String, p: List<String>, b: JSONObject): JSONObject {
        val key = method + " /" + p.joinToString("/") { if (it.length > 20 || it.all(Char::isDigit)) "*" else it }
        when (key) {
            "POST /api/app/register" -> return register(b)
            "POST /api/app/login" -> return login(b)
            "GET /api/downloads" -> return JSONObject().put("android", JSONObject().put("version", latestVersion))
                .put("windows", JSONObject().put("version", windowsVersion))
        }
        val s = session(ex)
        val acct = accounts.getValue(s.email)
        return when (key) {
            "POST /api/app/logout" -> { sessions.remove(s.token); ok() }
            "POST /api/app/crash" -> { crashes.add(b); ok() }
            "GET /api/announcements" -> JSONObject().put("announcements", announcements[query(ex)["placement"]] ?: JSONArray())
            "POST /api/announcements/*/event" -> { events.add(p[2] + ":" + b.optString("type")); ok() }
            "GET /api/me/overview" -> overview(s, acct)
            "DELETE /api/me/devices/*" -> {
                val d = sessions.values.firstOrNull { it.id == p[3] && it.email == acct.email } ?: throw Fail(404, "No such device")
                sessions.remove(d.token); ok()
            }
            "POST /api/me/password" -> {
                if (b.optString("current") != acct.password) throw Fail(403, "Your current password is wrong")
                if (b.optString("password").length < 8) throw Fail(400, "The new password needs 8 characters or more")
                acct.password = b.getString("password")
                sessions.values.removeIf { it.email == acct.email && it !== s }; ok()
            }
            "DELETE /api/me" -> {
                if (b.optString("password") != acct.password) throw Fail(403, "Wrong password")
                accounts.remove(acct.email)
                sessions.values.removeIf { it.email == acct.email }
                profiles.values.removeIf { it.owner == acct.email }; ok()
            }
            "GET /api/profiles" -> JSONObject().put("profiles", JSONArray(profiles.values.filter { it.owner == acct.email }.map(::json)))
            "POST /api/profiles" -> {
                val plan = plan(acct)
                if (profiles.values.count { it.owner == acct.email } >= plan.profiles)
                    throw Fail(403, "Your ${plan.name} plan allows ${plan.profiles} profiles. Upgrade to add more.", "plan_limit")
                val pr = Profile(UUID.randomUUID().toString(), acct.email, b.optString("name").ifBlank { "New profile" },
                    colors[profiles.size % colors.size])
                pr.proxy = parseProxy(b.optString("proxy"), b.optString("proxyType", "http"))
                pr.fingerprintMode = b.optString("fingerprintMode", "natural")
                profiles[pr.id] = pr
                JSONObject().put("profile", json(pr))
            }
            else -> if (p.size > 2 && p[1] == "profiles") profileRoute(key, s, acct, profile(acct, p[2]), b)
                else throw Fail(404, "Not found")
        }
    }

    private fun profileRoute(key: String, s: Session, acct: Account, pr: Profile, b: JSONObject): JSONObject = when (key) {
        "PATCH /api/profiles/*" -> {
            if (b.has("name")) pr.name = b.getString("name").ifBlank { "New profile" }
            if (b.has("proxy")) pr.proxy = parseProxy(b.getString("proxy"), b.optString("proxyType", pr.proxy?.type ?: "http"))
            else if (b.has("proxyType")) pr.proxy?.type = b.getString("proxyType")
            if (b.has("fingerprintMode")) pr.fingerprintMode = b.getString("fingerprintMode")
            JSONObject().put("profile", json(pr))
        }
        "DELETE /api/profiles/*" -> { profiles.remove(pr.id); ok() }
        "POST /api/profiles/*" -> { pr.proxy?.geo = b; JSONObject().put("profile", json(pr)) }
        "GET /api/profiles/*/proxy" -> JSONObject().put("proxy", pr.proxy?.let {
            JSONObject().put("type", it.type).put("host", it.host).put("port", it.port).put("user", it.user).put("pass", it.pass)
        } ?: JSONObject.NULL)
        "POST /api/profiles/*/checkout" -> {
            val held = pr.lock
            if (held != null && held.session != s.id && !b.optBoolean("force"))
                throw Fail(409, "This profile is open on ${held.device}.", "locked")
            val lock = Lock(UUID.randomUUID().toString(), s.id, b.optString("device", s.device))
            pr.lock = lock
            JSONObject().put("lockId", lock.id).put("cookies", JSONArray(pr.cookies)).put("history", JSONArray(pr.history))
        }
        "POST /api/profiles/*/heartbeat" -> { held(pr, b); ok() }
        "POST /api/profiles/*/release" -> { held(pr, b); pr.lock = null; ok() }
        "PUT /api/profiles/*/state" -> {
            held(pr, b)
            val cookies = b.optJSONArray("cookies") ?: JSONArray()
            for (i in 0 until cookies.length()) {
                val c = cookies.getJSONObject(i)
                pr.cookies.removeIf { it.optString("domain") == c.optString("domain") && it.optString("name") == c.optString("name") && it.optString("path", "/") == c.optString("path", "/") }
                pr.cookies.add(c)
            }
            val history = b.optJSONArray("history") ?: JSONArray()
            for (i in 0 until history.length()) {
                val h = history.getJSONObject(i)
                val old = pr.history.firstOrNull { it.optString("url") == h.optString("url") }
                if (old == null || h.optLong("last") > old.optLong("last")) { pr.history.remove(old); pr.history.add(h) }
            }
            val hosts = b.optJSONArray("observedHosts") ?: JSONArray()
            for (i in 0 until hosts.length()) pr.hosts.add(hosts.getString(i))
            if (b.optBoolean("release")) pr.lock = null
            acct.lastSync = System.currentTimeMillis()
            JSONObject().put("profile", json(pr))
        }
        else -> throw Fail(404, "Not found")
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun register(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        if ('@' !in email) throw Fail(400, "Enter a valid e-mail address")
        if (b.optString("password").length < 8) throw Fail(400, "The password needs 8 characters or more")
        if (email in accounts) throw Fail(409, "An account with this e-mail already exists")
        accounts[email] = Account(email, b.getString("password"))
        return login(b)
    }

    private fun login(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        val acct = accounts[email]
        if (acct == null || acct.password != b.optString("password")) throw Fail(401, "Wrong e-mail or password")
        val s = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), email, b.optString("device", "Unknown device"))
        sessions[s.token] = s
        return JSONObject().put("token", s.token).put("email", email)
    }

    /** The caller's session: 401 without one; then the app version and the account's standing. */
    private fun session(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = sessions[token] ?: throw Fail(401, "Please sign in again")
        val version = ex.requestHeaders.getFirst("User-Agent").orEmpty().substringAfterLast('/')
        if (older(version, minVersion)) throw Fail(426, "This version of the app is no longer supported. Please update to $minVersion or newer.", "update_required")
        if (s.email in suspended) throw Fail(403, "This account is suspended. Contact support.", "suspended")
        return s
    }

    private fun older(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    private fun held(pr: Profile, b: JSONObject) {
        if (pr.lock?.id != b.optString("lockId")) throw Fail(409, "This profile was opened on another device.", "lock_lost")
    }

    private fun profile(acct: Account, id: String) =
        profiles[id]?.takeIf { it.owner == acct.email } ?: throw Fail(404, "No such profile")

    private fun plan(acct: Account) = plans.first { it.id == acct.plan }

    /** "host:port" or "host:port:user:pass"; empty means no proxy. */
    private fun parseProxy(s: String, type: String): Proxy? {
        if (s.isBlank()) return null
        val f = s.trim().split(':')
        val port = f.getOrNull(1)?.toIntOrNull()
        if ((f.size != 2 && f.size != 4) || f[0].isEmpty() || port == null) throw Fail(400, "A proxy is host:port or host:port:user:pass")
        return Proxy(type, f[0], port, f.getOrElse(2) { "" }, f.getOrElse(3) { "" })
    }

    private fun json(pr: Profile): JSONObject = JSONObject().put("id", pr.id).put("name", pr.name).put("color", pr.color)
        .put("fingerprintMode", pr.fingerprintMode)
        .put("proxy", pr.proxy?.let { px ->
            val g = px.geo
            JSONObject().put("type", px.type).put("display", "${px.host}:${px.port}")
                .put("ok", g?.optBoolean("ok"))
                .put("city", g?.optString("city")).put("country", g?.optString("country")).put("countryCode", g?.optString("countryCode"))
        } ?: JSONObject.NULL)
        .put("sync", JSONObject().put("openOn", pr.lock?.device ?: JSONObject.NULL).put("cookieCount", pr.cookies.size))

    private fun overview(s: Session, acct: Account): JSONObject {
        val plan = plan(acct)
        val mine = profiles.values.filter { it.owner == acct.email }
        val devices = sessions.values.filter { it.email == acct.email }
        val expires = acct.planExpires
        return JSONObject()
            .put("account", JSONObject().put("email", acct.email).put("name", "")
                .put("role", if (acct.email in admins) "admin" else "user").put("memberSince", acct.created))
            .put("plan", JSONObject().put("", plan.id).put("name", plan.name)
                .put("expired", expires != null && expires < System.currentTimeMillis())
                .put("expires", expires ?: JSONObject.NULL).put("since", acct.created)
                .put("limits", JSONObject().put("profiles", plan.profiles).put("devices", plan.devices))
                .put("features", JSONArray(plan.features)))
            .put("usage", JSONObject().put("profiles", mine.size).put("devices", devices.size)
                .put("profilesWithProxy", mine.count { it.proxy != null })
                .put("profilesWithLogins", mine.count { it.cookies.isNotEmpty() })
                .put("openNow", mine.count { it.lock != null })
                .put("lastSync", acct.lastSync ?: JSONObject.NULL))
            .put("devices", JSONArray(devices.map {
                JSONObject().put("", it.id).put("name", it.device).put("current", it === s).put("since", it.since)
            }))
            .put("plans", JSONArray(plans.map {
                JSONObject().put("", it.id).put("name", it.name).put("profiles", it.profiles).put("devices", it.devices)
            }))
            .put("support", JSONObject().put("whatsapp", whatsapp).put("email", supportEmail).put("upgradeUrl", upgradeUrl))
            .put("server", JSONObject().put("url", url))
    }

    /** The admin panel for an admin's token; anything else is refused. */
    private fun bridge(token: String?): String {
        val s = sessions[token]
        if (s == null || s.email !in admins) throw Fail(403, "Admins only")
        return "<!doctype html><title>Admin panel</title><h1>Admin panel</h1>" +
            "<p>Signed in as ${s.email}</p><p>${accounts.size} accounts, ${profiles.size} profiles</p>"
    }
}
