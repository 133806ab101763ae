// Stand-in for the SDK's content server, which can't be had: MockWebServer with TLS on 127.0.0.1:443,
// reached through stubs/hosts. It serves feed pages from stubs/data/content.json, checks each
// request's signature, and records the report bodies (RSA-encrypted, which only the real server
// opens) and the impression hits, for the example host and the tests to read.
package com.valvinor.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valvinor.content.network.NetConstants
import com.valvinor.content.utils.md5
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object ContentServer {
    const val CONTENT_PATH = "/api/v1/get_bd_info"
    const val IMPRESSION_PATH = "/impression/"
    private val REPORT_PATHS = listOf(
        NetConstants.URL_CONTENT_CLICK_REPORT, NetConstants.URL_CONTENT_AD_CLICK,
        NetConstants.URL_CONTENT_AD_PAGE_USER_ACTION, NetConstants.URL_GAME_NATIVE_AD_CLICK
    ).map { it.substringAfter(NetConstants.HOST) }

    private val data by lazy {
        JsonParser.parseReader(javaClass.getResourceAsStream("/content.json")!!.reader()).asJsonObject
    }
    private val recorded = HashMap<String, MutableList<String>>()
    private var server: MockWebServer? = null
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    /** Starts once per JVM; the trust store is set before any first handshake. */
    @Synchronized
    fun start() {
        if (server != null) return
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(NetConstants.HOST)
            .signedBy(authority).build()
        val trustStore = File.createTempFile("content-server", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("content-server", authority.certificate())
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE)
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate()).build()
        server = MockWebServer().apply {
            useHttps(handshake.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** What was recorded under a path, waiting up to the timeout for at least [count] entries. */
    fun recorded(path: String, count: Int = 0, timeoutMs: Long = 5000): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val list = synchronized(recorded) { recorded[path]?.toList() ?: emptyList() }
            if (list.size >= count || System.currentTimeMillis() > end) return list
            Thread.sleep(20)
        }
    }

    private fun record(path: String, value: String) = synchronized(recorded) {
        recorded.getOrPut(path) { ArrayList() }.add(value)
    }

    private fun reply(code: Int, msg: String, data: JsonObject? = null) = MockResponse().setBody(
        JsonObject().apply {
            addProperty("code", code)
            addProperty("msg", msg)
            data?.let { add("data", it) }
        }.toString()
    )

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?')
        val body = request.body.readUtf8()
        return when {
            path.startsWith(IMPRESSION_PATH) -> MockResponse().also { record(IMPRESSION_PATH, path) }
            path == CONTENT_PATH -> content(body)
            path in REPORT_PATHS && request.method == "POST" && isEncrypted(body) -> {
                record(path, body)
                reply(200, "ok", JsonObject())
            }
            else -> reply(400, "bad request: ${request.method} $path")
        }
    }

    /** Base64 of whole 128-byte RSA blocks, as RsaInterceptor sends for the 1024-bit key. */
    private fun isEncrypted(body: String) = try {
        val bytes = Base64.getDecoder().decode(body)
        bytes.isNotEmpty() && bytes.size % 128 == 0
    } catch (e: IllegalArgumentException) {
        false
    }

    /** The signature as the SDK makes it from the uid, the app id and the request's timestamp. */
    private fun signature(uid: String, appId: String, timeStamp: String) = md5(
        uid.substring(uid.length - 2) + timeStamp.substring(3, 9) + appId + uid.substring(4) + timeStamp.substring(6)
    )

    private fun content(body: String): MockResponse {
        val request = JsonParser.parseString(body).asJsonObject
        val common = request.getAsJsonObject("key_common")
        val appId = common["app_id"].asString
        val timeStamp = request["timestamp"].asString
        if (request["signature"].asString != signature(common["uid"].asString, appId, timeStamp))
            return reply(403, "Signature verification failed")
        val params = request.getAsJsonObject("data").getAsJsonObject("contentParams")
        // (dataType, catIds) pairs asked for: contentType with catIds, or each contentTypeInfo
        val wanted = if (params.has("contentType"))
            listOf(params["contentType"].asInt to params.getAsJsonArray("catIds"))
        else params.getAsJsonArray("contentTypeInfos").map {
            it.asJsonObject["dataType"].asInt to it.asJsonObject.getAsJsonArray("catIds")
        }
        val matching = wanted.flatMap { (dataType, catIds) ->
            val cats = catIds.map { it.asInt }
            data.getAsJsonArray("items").map { it.asJsonObject }
                .filter { it["dataType"].asInt == dataType && it["catId"].asInt in cats }
        }
        val pageSize = params["pageSize"].asInt
        val from = (maxOf(params["pageIndex"].asInt, 1) - 1) * pageSize
        val items = JsonArray()
        matching.drop(from).take(pageSize).forEach { items.add(item(it)) }
        val result = JsonObject().apply {
            add("items", items)
            add("baseResponse", JsonObject().apply { addProperty("code", 200); addProperty("msg", "ok") })
            addProperty("allow_click", data.getAsJsonObject("allowClick")[appId]?.asInt ?: 1)
        }
        return reply(200, "ok", result)
    }

    /** An item as the host's ContentItem reads it: its type and the content under that type. */
    private fun item(entry: JsonObject): JsonObject {
        val type = entry["type"].asString
        val id = entry["title"].asString.md5().substring(0, 12)
        val content = JsonObject().apply {
            addProperty("id", id)
            addProperty("title", entry["title"].asString)
            addProperty("catId", entry["catId"].asInt)
            addProperty("detailUrl", "https://${NetConstants.HOST}/detail/$id")
            if (entry.has("impression")) add("impressionUrls", JsonArray().apply {
                add("https://${NetConstants.HOST}$IMPRESSION_PATH$id")
            })
        }
        return JsonObject().apply {
            addProperty("type", type)
            add("content" + type.replaceFirstChar { it.uppercase() }, content)
        }
    }
}
