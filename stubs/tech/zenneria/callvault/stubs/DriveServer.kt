// Stand-in for Google Drive (REST API v3): a small working Drive server on loopback (the JDK's HTTP
// server, random port) doing the calls DriveClient makes: the file list with its `q` query
// (name, mimeType, trashed, 'id' in parents), metadata-only create (folders) and multipart upload.
// It keeps every folder and file (bytes, name, parents, mime type), checks the bearer token with
// [tokenValid] and can be told to fail the next request to a path with a given HTTP status.
package tech.zenneria.callvault.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DriveServer(private val tokenValid: (String) -> Boolean) : AutoCloseable {

    class StoredFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, val bytes: ByteArray)

    private val stored = mutableListOf<StoredFile>()
    private val failures = mutableListOf<Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> 
            try { handle(exchange) } catch (e: JSONException) { answer(exchange, 400, error(400, "Invalid JSON")) } finally { exchange.close() }
        }
        server.start()
    }

    val files: List<StoredFile> get() = synchronized(this) { stored.toList() }

    /** The next request whose path starts with [path] is answered with [status]. */
    @Synchronized fun failNext(status: Int, path: String = "/") { failures += status to path }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val told = synchronized(this) {
            failures.firstOrNull { exchange.requestURI.path.startsWith(it.second) }?.also { failures.remove(it) }?.first
        }
        if (told != null) return answer(exchange, told, error(told, "failure requested"))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || !tokenValid(token)) return answer(exchange, 401, error(401, "Invalid Credentials"))

        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        when {
            route == "GET /drive/v3/files" -> {
                // Only equality on name or mimeType, 'x' in parents, and trashed are understood,
                // joined by " and ". Any other clause, such as contains, or, not, or other fields,
                // gets a 400 here, though Drive accepts them.
                val clauses = params["q"].orEmpty().split(" and ").filter { it.isNotBlank() }.map(::clause)
                if (null in clauses) return answer(exchange, 400, error(400, "Invalid Value: q"))
                // Every match comes back in one response with no nextPageToken, whereas Drive
                // pages its results.
                val hits = files.filter { f -> clauses.all { it!!(f) } }
                answer(exchange, 200, JSONObject().put("files", JSONArray(hits.map(::json))))
            }
            route == "POST /drive/v3/files" -> {
                val meta = JSONObject(String(body))
                answer(exchange, 200, json(store(meta, meta.optString("mimeType", "application/octet-stream"), ByteArray(0))))
            }
            route == "POST /upload/drive/v3/files" && params["uploadType"] == "multipart" -> {
                val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
                val parts = if (boundary.isNullOrEmpty()) emptyList() else multipart(body, boundary)
                if (parts.size != 2) return answer(exchange, 400, error(400, "Malformed multipart body"))
                val meta = JSONObject(String(parts[0].second))
                val mime = meta.optString("mimeType").ifEmpty { parts[1].first["content-type"] ?: "application/octet-stream" }
                answer(exchange, 200, json(store(meta, mime, parts[1].second)))
            }
            else -> answer(exchange, 404, error(404, "Not Found"))
        }
    }

    private fun store(meta: JSONObject, mime: String, bytes: ByteArray): StoredFile {
        val parents = meta.optJSONArray("parents")?.let { p -> (0 until p.length()).map { p.getString(it) } }.orEmpty()
        val file = StoredFile(UUID.randomUUID().toString().replace("-", "").take(28), meta.getString("name"), mime, parents, bytes)
        synchronized(this) { stored += file }
        return file
    }

    /** One `q` clause as a test, or null when it is not one this server knows. */
    private fun clause(text: String): ((StoredFile) -> Boolean)? {
        Regex("""\s*(name|mimeType)\s*=\s*'((?:[^'\\]|\\.)*)'\s*""").matchEntire(text)?.let { m ->
            val value = m.groupValues[2].replace("\\'", "'").replace("\\\\", "\\")
            return if (m.groupValues[1] == "name") { f -> f.name == value } else { f -> f.mimeType == value }
        }
        Regex("""\s*'([^']*)'\s+in\s+parents\s*""").matchEntire(text)?.let { m -> return { f -> m.groupValues[1] in f.parents } }
        // Nothing here is ever trashed.
        Regex("""\s*trashed\s*=\s*(true|false)\s*""").matchEntire(text)?.let { m -> return { m.groupValues[1] == "false" } }
        return null
    }

    /** The parts of a multipart body: headers (lower-case names) and bytes. */
    private fun multipart(body: ByteArray, boundary: String): List<Pair<Map<String, String>, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        val sections = text.split("--$boundary")
        if (sections.size < 3 || !sections.last().startsWith("--")) return emptyList()
        return sections.subList(1, sections.size - 1).map { section ->
            val part = section.removePrefix("\r\n").removeSuffix("\r\n")
            val headers = part.substringBefore("\r\n\r\n").split("\r\n").filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            headers to part.substringAfter("\r\n\r\n", "").toByteArray(Charsets.ISO_8859_1)
        }
    }

    /**
     * id, name, mimeType and parents are returned whatever the fields parameter asks for; Drive v3
     * leaves parents out unless fields names it.
     */
    private fun json(f: StoredFile) = JSONObject().put("id", f.id).put("name", f.name).put("mimeType", f.mimeType)
        .put("parents", JSONArray(f.parents))

    private fun error(status: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", status).put("message", message))

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
