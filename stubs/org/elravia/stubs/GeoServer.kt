/*
 * Stand-in for the geo-IP service that LocalProxy.geo asks (its answer has the shape of
 * ip-api.com's /json), which can't be had here. The IP is the address the request reached it
 * from; the place is looked up in the small table stubs/geo.tsv by the longest matching prefix.
 * Runs on a free loopback port; a run points the app at it with the system property
 * elravia.geoUrl = [url].
 */
package org.elravia.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class GeoServer(table: File = File("stubs/geo.tsv")) {
    private val places = table.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}/json"

    fun start(): GeoServer {
        http.createContext("/json") { ex ->
            val ip = ex.remoteAddress.address.hostAddress
            val place = places.filter { ip.startsWith(it[0]) }.maxByOrNull { it[0].length }
            val o = JSONObject().put("query", ip)
            if (place == null) o.put("status", "fail").put("message", "reserved range")
            else o.put("status", "success").put("countryCode", place[1]).put("country", place[2])
                .put("city", place[3]).put("timezone", place[4])
            val bytes = o.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)
}
