/*
 * Tests the proxy check on a profile card against real tinyproxy and microsocks processes on
 * loopback, with a stub geo server whose url is set in the elravia.geoUrl property. Each check
 * seeds a profile through Api, long-presses its card and waits for the result dialog. The test
 * then reads that dialog and the geo result the app posted back to the stub. Every upstream
 * process is destroyed after each test.
 */
package org.elravia.browser

import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import org.elravia.stubs.GeoServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Check proxy through real upstream proxies: Debian's tinyproxy (http) and microsocks (socks5). */
class ProxyTest : AppTest() {
    /**
     * Set when the test instance is built, so the property is in place before any test body runs.
     */
    private val geo = GeoServer().start().also { System.setProperty("elravia.geoUrl", it.url) }
    private val upstreams = mutableListOf<Process>()

    @After fun stopAll() { geo.stop(); upstreams.forEach { it.destroy() } }

    /** Starts an upstream proxy of [type] on a free loopback port, user bob with password s3cret. */
    private fun upstream(type: String): Int {
        // Binds port 0 to get a free port, then closes it so the proxy can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val cmd = if (type == "http") {
            val conf = File.createTempFile("tinyproxy", ".conf").apply { deleteOnExit() }
            conf.writeText("Port $port\nListen 127.0.0.1\nBasicAuth bob s3cret\nAllow 127.0.0.1\n")
            listOf("tinyproxy", "-d", "-c", conf.path)
        } else listOf("microsocks", "-i", "127.0.0.1", "-p", "$port", "-u", "bob", "-P", "s3cret")
        upstreams += ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls until the proxy accepts a connection.
        waitFor { try { Socket("127.0.0.1", port).close(); true } catch (_: IOException) { false } }
        return port
    }

    /** Makes a profile whose proxy is [proxy] of [type], and checks it from its card's menu. */
    private fun check(type: String, proxy: String): ProfilesActivity {
        if (Prefs.token(app) == null) signIn()
        // The profile is named after its type, and the type also serves as proxyType.
        Api(server.url, Prefs.token(app)).createProfile(type, proxy, type)
        return shown(type).also { a ->
            longPress(a, type, 2)
            waitFor { dialog.shows("Proxy works ✓") || dialog.shows("Proxy problem") }
        }
    }

    @Test fun aWorkingProxyShowsItsIpAndPlace() {
        for (type in listOf("http", "socks5")) {
            val a = check(type, "localhost:${upstream(type)}:bob:s3cret")
            assertTrue(type, dialog.shows("Proxy works ✓") && dialog.shows("IP: 127.0.0.1"))
            assertTrue(dialog.shows("Frankfurt am Main, Germany") && dialog.shows("Europe/Berlin"))
            waitFor { a.shows("Frankfurt am Main, Germany") }
            // The stub keeps the body the app posted for the profile as its geo.
            assertEquals("DE", server.profiles.values.last().proxy!!.geo!!.getString("countryCode"))
        }
    }

    @Test fun aWrongPasswordIsAProxyProblem() {
        for (type in listOf("http", "socks5")) {
            check(type, "localhost:${upstream(type)}:bob:wrong")
            assertTrue(type, dialog.shows("Proxy problem") && dialog.shows("Proxy not working"))
            assertEquals(false, server.profiles.values.last().proxy!!.geo!!.getBoolean("ok"))
        }
    }

    @Test fun aProfileWithoutAProxy() {
        check("none", "")
        assertTrue(dialog.shows("This profile has no proxy"))
    }
}
