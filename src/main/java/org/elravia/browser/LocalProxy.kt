/*
 * A relay on 127.0.0.1 that takes HTTP proxy requests, CONNECT and absolute-form requests for
 * plain http, and passes each through a profile's upstream proxy: http (a CONNECT with Basic
 * Proxy-Authorization when a user is set) or socks5 (with username/password when a user is set).
 * The WebView is routed through it; geo() asks a geo-IP service through it to check the proxy.
 */
package org.elravia.browser

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class LocalProxy(private val type: String, private val host: String, private val port: Int,
                 private val user: String, private val pass: String) {
    private var server: ServerSocket? = null

    /** The port the relay listens on, once started. */
    val localPort: Int get() = server?.localPort ?: 0

    fun start() {
        val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = ss
        thread(isDaemon = true, name = "relay-$localPort") {
            while (true) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    fun stop() {
        try { server?.close() } catch (_: IOException) {}
    }

    /** Asks the geo-IP service through the proxy: {ok, ip, countryCode, country, city, timezone}. Throws on any failure. */
    fun geo(): JSONObject {
        start()
        try {
            val conn = URL(geoUrl).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), localPort))) as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            try {
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} ${conn.responseMessage.orEmpty()}")
                val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                if (o.optString("status") != "success") throw IOException(o.optString("message", "lookup failed"))
                return JSONObject().put("ok", true).put("ip", o.optString("query"))
                    .put("countryCode", o.optString("countryCode")).put("country", o.optString("country"))
                    .put("city", o.optString("city")).put("timezone", o.optString("timezone"))
            } finally { conn.disconnect() }
        } finally { stop() }
    }

    private fun serve(client: Socket) = client.use {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        val head = readHead(input) ?: return
        val parts = head.substringBefore("\r\n").split(" ")
        if (parts.size < 3) return
        val u = if (parts[0] == "CONNECT") null else URI(parts[1])
        val (destHost, destPort) = if (u == null) parts[1].substringBeforeLast(':') to parts[1].substringAfterLast(':').toInt()
        else u.host to (if (u.port > 0) u.port else 80)
        val up = try { open(destHost, destPort) } catch (e: IOException) {
            // The reason phrase tells the client why, e.g. "502 Proxy answered: HTTP/1.0 407 ...".
            val why = (e.message ?: e.javaClass.simpleName).replace(Regex("\\s+"), " ")
            out.write("HTTP/1.1 502 $why\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        up.use {
            if (u == null) out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            else {
                // Absolute-form to origin-form: "GET http://host/path HTTP/1.1" -> "GET /path HTTP/1.1".
                val path = (u.rawPath.ifEmpty { "/" }) + (u.rawQuery?.let { "?$it" } ?: "")
                up.getOutputStream().write((parts[0] + " " + path + " " + parts[2] + head.substring(head.indexOf("\r\n"))).toByteArray())
            }
            val back = thread(isDaemon = true) {
                pipe(up.getInputStream(), out)
                try { client.shutdownOutput() } catch (_: IOException) {}
            }
            pipe(input, up.getOutputStream())
            try { up.shutdownOutput() } catch (_: IOException) {}
            back.join()
        }
    }

    /** A socket to host:port through the upstream proxy, ready for the client's bytes. */
    private fun open(destHost: String, destPort: Int): Socket {
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 15000)
            s.soTimeout = 20000
            if (type == "socks5") socks(s, destHost, destPort) else httpConnect(s, "$destHost:$destPort")
            s.soTimeout = 0
            return s
        } catch (e: Exception) {
            s.close()
            throw e as? IOException ?: IOException(e.message, e)
        }
    }

    private fun httpConnect(s: Socket, dest: String) {
        val auth = if (user.isEmpty()) "" else "Proxy-Authorization: Basic " +
            Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP) + "\r\n"
        s.getOutputStream().write("CONNECT $dest HTTP/1.1\r\nHost: $dest\r\n$auth\r\n".toByteArray())
        val status = readHead(s.getInputStream())?.substringBefore("\r\n") ?: throw IOException("Proxy closed the connection")
        if (status.split(" ").getOrNull(1) != "200") throw IOException("Proxy answered: $status")
    }

    private fun socks(s: Socket, destHost: String, destPort: Int) {
        val i = s.getInputStream(); val o = s.getOutputStream()
        o.write(if (user.isEmpty()) byteArrayOf(5, 1, 0) else byteArrayOf(5, 1, 2))
        val method = readN(i, 2)[1].toInt()
        if (method == 2) {
            val u = user.toByteArray(); val p = pass.toByteArray()
            o.write(byteArrayOf(1, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
            if (readN(i, 2)[1].toInt() != 0) throw IOException("SOCKS5 login refused")
        } else if (method != 0) throw IOException("SOCKS5 proxy accepts no offered login method")
        val h = destHost.toByteArray()
        o.write(byteArrayOf(5, 1, 0, 3, h.size.toByte()) + h + byteArrayOf((destPort shr 8).toByte(), destPort.toByte()))
        val r = readN(i, 4)
        if (r[1].toInt() != 0) throw IOException("SOCKS5 connect failed (code ${r[1]})")
        // Skip the bound address and port.
        readN(i, when (r[3].toInt()) { 1 -> 4; 4 -> 16; else -> readN(i, 1)[0].toInt() and 0xFF } + 2)
    }

    companion object {
        /** A relay for the upstream proxy that Api.proxyDetails describes. */
        fun of(p: JSONObject) = LocalProxy(p.optString("type", "http"), p.getString("host"), p.getInt("port"),
            p.optString("user", ""), p.optString("pass", ""))

        /** The geo-IP service geo() asks; the system property elravia.geoUrl points it elsewhere. */
        val geoUrl: String get() = System.getProperty("elravia.geoUrl") ?: "http://ip-api.com/json"

        private fun readN(i: InputStream, n: Int): ByteArray {
            val b = ByteArray(n); var got = 0
            while (got < n) { val r = i.read(b, got, n - got); if (r < 0) throw IOException("Proxy closed the connection"); got += r }
            return b
        }

        /** Reads up to and including the blank line that ends a request or response head. */
        private fun readHead(i: InputStream): String? {
            val sb = StringBuilder()
            while (!sb.endsWith("\r\n\r\n")) {
                val c = i.read()
                if (c < 0) return null
                sb.append(c.toChar())
            }
            return sb.toString()
        }

        private fun pipe(from: InputStream, to: OutputStream) {
            try { from.copyTo(to); to.flush() } catch (_: IOException) {}
        }
    }
}
