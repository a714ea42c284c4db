// Stand-in for every outside server the app names: one local HTTP server (the JDK's) with a
// handler per host, and the host setting that sends the app's fixed https hosts to it.
package com.rennenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** One request as a handler sees it: the path below the host, the query, headers and body. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, private val exchange: HttpExchange, val body: ByteArray) {
    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()
    fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
    fun bearer(): String = header("Authorization").removePrefix("Bearer ").trim()

    /** The file part of a multipart/form-data body: its file name and bytes. */
    fun multipartFile(field: String): Pair<String, ByteArray>? {
        val boundary = header("Content-Type").substringAfter("boundary=", "").ifEmpty { return null }
        val text = String(body, Charsets.ISO_8859_1)
        val start = text.indexOf("name=\"$field\"").takeIf { it >= 0 } ?: return null
        val name = Regex("filename=\"([^\"]*)\"").find(text, start)?.groupValues?.get(1).orEmpty()
        val dataStart = text.indexOf("\r\n\r\n", start) + 4
        val dataEnd = text.indexOf("\r\n--$boundary", dataStart)
        return name to body.copyOfRange(dataStart, dataEnd)
    }
}

class StubResponse(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray(Charsets.UTF_8))
}

fun ok(json: JSONObject) = StubResponse(200, json)

fun fail(status: Int, message: String) = StubResponse(status, JSONObject().put("message", message))

fun interface StubHost {
    fun handle(request: StubRequest): StubResponse
}

object StubServers {
    val backend = BackendStub()
    val igpsport = IgpsportStub()
    val onelap = OnelapStub()
    val xingzhe = XingzheStub()
    val blackbird = BlackbirdStub()
    val garmin = GarminStub()

    private val hosts: Map<String, StubHost> = mapOf(
        "sync.example" to backend,
        "prod.zh.igpsport.com" to igpsport,
        "u.onelap.cn" to onelap,
        "www.imxingzhe.com" to xingzhe,
        "www.blackbirdsport.com" to blackbird,
        "sso.garmin.com" to garmin,
        "connectapi.garmin.com" to garmin,
        "connect.garmin.com" to garmin,
    )
    private var server: HttpServer? = null

    /** Holds requests to one path of a host: arrived opens when one comes, which then waits for release. */
    class Hold(val hostPath: String) {
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
    }

    @Volatile
    var hold: Hold? = null

    /** Starts the server once and points the hosts above at it; returns its port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        started.createContext("/") { exchange -> serve(exchange) }
        started.executor = Executors.newCachedThreadPool()
        started.start()
        server = started
        val port = started.address.port
        // The host setting: https://HOST/path goes to http://127.0.0.1:PORT/HOST/path.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host !in hosts) throw IOException("no stand-in for ${url.host}")
                    return URL("http://127.0.0.1:$port/${url.host}${url.file}").openConnection()
                }
            }
        }
        return port
    }

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestURI.rawPath.removePrefix("/").substringBefore("/")
        val path = "/" + exchange.requestURI.rawPath.removePrefix("/").substringAfter("/", "")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        hold?.takeIf { it.hostPath == "$host$path" }?.let {
            it.arrived.countDown()
            it.release.await(30, TimeUnit.SECONDS)
        }
        val response = try {
            hosts[host]?.handle(StubRequest(exchange.requestMethod, path, query, exchange, body))
                ?: fail(404, "unknown host $host")
        } catch (e: Exception) {
            fail(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}
