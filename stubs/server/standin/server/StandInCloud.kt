// Stand-in for the cloud API and its COS object storage, which are not reachable here: a small
// HTTP server (the JDK's) on 127.0.0.1 that answers every route network/ calls from its own state
// (devices bound per token, uploaded audio, objects, use reports, firmware). Test scope; the
// code reaches it through TicDeviceSDK's server base URL (configureSdk's serverBaseUrl).
package standin.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class StandInCloud(port: Int = 0) {
    data class Device(val sn: String, var name: String, val type: String, val deviceMac: String?, val owner: String, val timeIndex: Any?)
    data class Audio(val fileId: String, val recordId: String, val owner: String, val sn: String, val clientFlag: String, val url: String, val fields: Map<String, Any?>)
    /** A firmware offer: the version, its bytes (served under /fw/<name>) and the card's uid. */
    data class Firmware(val version: String, val bytes: ByteArray, val uid: Int = 1, val notes: List<String> = listOf("fixes"))

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val ids = AtomicInteger(1000)

    val devices = ConcurrentHashMap<String, Device>()
    val audio = CopyOnWriteArrayList<Audio>()
    val objects = ConcurrentHashMap<String, ByteArray>()
    val useReports = CopyOnWriteArrayList<Map<String, Any?>>()
    val deviceInfoUpdates = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Firmware by component: "card" (legacy card), "juzhicard" (new card), "case", "pods", "4g". */
    val firmware = ConcurrentHashMap<String, Firmware>()
    /** Tokens that the server refuses (HTTP 401). */
    val revokedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val uploads = ConcurrentHashMap<String, Pair<String, ConcurrentHashMap<Int, ByteArray>>>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api"
    private fun fwUrl(name: String) = "http://127.0.0.1:$port/fw/$name"

    init {
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, mapOf("code" to 500, "msg" to (e.message ?: "error")))
            }
        }
    }

    fun start(): StandInCloud = apply { server.start() }

    fun stop() = server.stop(0)

    // ---- plumbing ----

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        } ?: emptyMap()

    private fun send(ex: HttpExchange, status: Int, body: Any?, headers: Map<String, String> = emptyMap(), raw: ByteArray? = null) {
        val bytes = raw ?: (if (body is String) body else gson.toJson(body)).toByteArray(Charsets.UTF_8)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun ok(ex: HttpExchange, data: Any? = null) = send(ex, 200, mapOf("code" to 200, "msg" to "ok", "data" to data))

    private fun fail(ex: HttpExchange, code: Int, msg: String) = send(ex, 200, mapOf("code" to code, "msg" to msg))

    /** The caller's token, or null after answering 401. */
    private fun owner(ex: HttpExchange): String? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty() || token in revokedTokens) {
            send(ex, 401, mapOf("code" to 401, "msg" to "unauthorized"))
            return null
        }
        return token
    }

    private fun bodyJson(ex: HttpExchange): Map<String, Any?> {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        return if (text.isBlank()) emptyMap() else gson.fromJson(text, Map::class.java) as Map<String, Any?>
    }

    // ---- routes ----

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        when {
            path.startsWith("/api/cos/") -> cos(ex, path.removePrefix("/api/cos/"), q)
            path.startsWith("/fw/") -> {
                val fw = firmware.values.firstOrNull { fwName(it) == path.removePrefix("/fw/") }
                if (fw == null) send(ex, 404, "") else send(ex, 200, null, raw = fw.bytes)
            }
            path == "/api/v1/upload/ossConfig" -> owner(ex)?.let {
                val now = (System.currentTimeMillis() / 1000).toInt()
                ok(ex, mapOf("expiredTime" to now + 1800, "expiration" to "30m", "startTime" to now, "bucket" to "records-1250000000",
                    "cosRegion" to "ap-guangzhou", "credentials" to mapOf("tmpSecretId" to "id-$it", "tmpSecretKey" to "key-$it", "sessionToken" to "st-$it")))
            }
            path == "/api/v1/audio/upload" -> owner(ex)?.let { owner ->
                val b = bodyJson(ex)
                val url = b["url"] as? String ?: ""
                val key = url.substringAfter("://").substringAfter('/', "")
                if (url.isEmpty()) return fail(ex, 400, "url required")
                val a = Audio("f${ids.incrementAndGet()}", "r${ids.incrementAndGet()}", owner, b["sn"]?.toString() ?: "",
                    b["clientFlag"]?.toString() ?: "", url, b)
                audio += a
                ok(ex, mapOf("fileId" to a.fileId, "recordId" to a.recordId, "stored" to objects.containsKey(key)))
            }
            path == "/api/v1/sn/video" -> owner(ex)?.let { owner ->
                val sn = q["sn"] ?: ""
                val asked = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonArray.map { it.asString }.toSet()
                val flags = audio.filter { it.owner == owner && it.sn == sn && it.clientFlag in asked }.map { it.clientFlag }
                ok(ex, flags.map { mapOf("clientFlag" to it, "clientFlags" to it) })
            }
            path == "/api/v1/device/check" -> owner(ex)?.let { owner ->
                val d = devices[q["sn"] ?: ""]
                when {
                    d == null -> send(ex, 200, mapOf("code" to 200, "msg" to "unbound"))
                    d.owner == owner -> send(ex, 200, mapOf("code" to 10305, "msg" to "bound to you"))
                    else -> send(ex, 200, mapOf("code" to 10306, "msg" to "bound to another account"))
                }
            }
            path == "/api/device/use/submit" -> owner(ex)?.let {
                val b = bodyJson(ex)
                if (b["sn"] == null) return fail(ex, 400, "sn required")
                useReports += b + ("owner" to it)
                send(ex, 200, mapOf("code" to 0, "msg" to "ok"))
            }
            path == "/api/v1/device/bind" -> owner(ex)?.let { owner ->
                val b = bodyJson(ex)
                val sn = b["sn"]?.toString().orEmpty()
                val existing = devices[sn]
                when {
                    sn.isEmpty() -> fail(ex, 400, "sn required")
                    existing != null && existing.owner != owner -> fail(ex, 10306, "device bound to another account")
                    existing != null -> send(ex, 200, mapOf("code" to 10305, "msg" to "already bound", "data" to mapOf("sn" to sn)))
                    else -> {
                        devices[sn] = Device(sn, b["name"]?.toString() ?: sn, b["type"]?.toString() ?: "", b["deviceMac"]?.toString(), owner, b["timeIndex"])
                        ok(ex, mapOf("sn" to sn, "name" to devices[sn]!!.name))
                    }
                }
            }
            path == "/api/v1/device/info/update" -> owner(ex)?.let { owner ->
                val b = bodyJson(ex)
                val d = devices[b["sn"]?.toString() ?: ""]
                if (d == null || d.owner != owner) return fail(ex, 404, "no such device")
                (b["name"] as? String)?.let { d.name = it }
                deviceInfoUpdates += b
                ok(ex)
            }
            path == "/api/v1/device/unbind" -> owner(ex)?.let { owner ->
                val sn = q["sn"] ?: ""
                val d = devices[sn]
                if (d == null || d.owner != owner) return fail(ex, 404, "device not bound")
                devices.remove(sn)
                if (q["clearHis"] == "true") audio.removeIf { it.owner == owner && it.sn == sn }
                ok(ex)
            }
            path == "/api/v1/device/index" -> owner(ex)?.let { owner ->
                ok(ex, devices.values.filter { it.owner == owner }.map {
                    mapOf("sn" to it.sn, "name" to it.name, "type" to it.type, "deviceMac" to it.deviceMac)
                })
            }
            path == "/api/plugin/version/latest" -> {
                val parts = when (q["deviceType"]) {
                    "pods" -> listOf("case", "pods")
                    "juzhicard" -> listOf("juzhicard")
                    else -> emptyList()
                }
                val offer = parts.mapNotNull { c -> firmware[c]?.let { fw -> c to mapOf("version" to fw.version, "url" to fwUrl(fwName(fw)), "uid" to fw.uid, "txt" to mapOf("zh" to fw.notes)) } }.toMap()
                ok(ex, mapOf("val" to gson.toJson(offer)))
            }
            path == "/api/ticpods/ota/query" -> {
                val fw = firmware["4g"]
                val current = q["currentVersion"] ?: ""
                if (fw == null) ok(ex, mapOf("targetVersion" to current, "otaUrl1" to ""))
                else ok(ex, mapOf("targetVersion" to fw.version, "otaUrl1" to fwUrl(fwName(fw)), "description" to gson.toJson(mapOf("zh" to fw.notes))))
            }
            path == "/api/v1/configs/device/version" -> owner(ex)?.let {
                val fw = firmware["card"]
                if (fw == null) send(ex, 200, mapOf("version" to "", "url" to ""))
                else send(ex, 200, mapOf("version" to fw.version, "url" to fwUrl(fwName(fw)), "uid" to fw.uid, "memTxt" to mapOf("zh" to fw.notes)))
            }
            else -> send(ex, 404, mapOf("code" to 404, "msg" to "no route $path"))
        }
    }

    private fun fwName(fw: Firmware) = "fw-${fw.version}-${fw.bytes.size}.bin"

    // ---- COS multipart upload: <bucket>/<key>?uploads | ?partNumber&uploadId | ?uploadId ----

    private fun cos(ex: HttpExchange, bucketAndKey: String, q: Map<String, String>) {
        val key = bucketAndKey.substringAfter('/')
        // This stub only checks that the Authorization header contains a q-signature field and
        // accepts any value, unlike COS, which verifies the signature against the request and its
        // credentials.
        if (ex.requestHeaders.getFirst("Authorization")?.contains("q-signature=") != true) {
            return send(ex, 403, "<Error><Code>AccessDenied</Code></Error>")
        }
        when {
            ex.requestMethod == "POST" && "uploads" in q -> {
                val id = "u${ids.incrementAndGet()}"
                uploads[id] = key to ConcurrentHashMap()
                send(ex, 200, "<InitiateMultipartUploadResult><Key>$key</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>")
            }
            ex.requestMethod == "PUT" && q["uploadId"] != null -> {
                val up = uploads[q["uploadId"]] ?: return send(ex, 404, "<Error><Code>NoSuchUpload</Code></Error>")
                val bytes = ex.requestBody.readBytes()
                up.second[q["partNumber"]!!.toInt()] = bytes
                send(ex, 200, "", headers = mapOf("ETag" to "\"${bytes.contentHashCode().toUInt().toString(16)}\""))
            }
            ex.requestMethod == "POST" && q["uploadId"] != null -> {
                val up = uploads.remove(q["uploadId"]) ?: return send(ex, 404, "<Error><Code>NoSuchUpload</Code></Error>")
                // This stub reads only the PartNumber values from the completion body and ignores
                // the ETags listed with them, unlike COS, which checks each listed ETag against
                // the part that was uploaded.
                val listed = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(ex.requestBody.readBytes().toString(Charsets.UTF_8)).map { it.groupValues[1].toInt() }.toList()
                if (listed.isEmpty() || listed.any { !up.second.containsKey(it) }) return send(ex, 400, "<Error><Code>InvalidPart</Code></Error>")
                objects[up.first] = listed.sorted().map { up.second[it]!! }.fold(ByteArray(0)) { a, b -> a + b }
                send(ex, 200, "<CompleteMultipartUploadResult><Key>${up.first}</Key></CompleteMultipartUploadResult>")
            }
            else -> send(ex, 400, "<Error><Code>InvalidRequest</Code></Error>")
        }
    }
}
