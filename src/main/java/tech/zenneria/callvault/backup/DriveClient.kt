/*
 * Calls the Drive v3 REST API over HttpURLConnection on the injected dispatcher. ensureFolder
 * searches for a non-trashed CallVault folder and creates one only when the search succeeds with
 * no match. upload sends one file as a two-part multipart/related body. Both go through call,
 * which sends one request and maps the HTTP status to a Result, and then through read, which
 * parses a successful body with a picker. A Failure from call passes through read unchanged.
 */
package tech.zenneria.callvault.backup

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tech.zenneria.callvault.data.model.BackupFailureCode

/**
 * Drive REST API v3 with a bearer token: finds or creates the "CallVault" folder and uploads files
 * into it (multipart). The base URL is the system property [BASE_URL_PROPERTY], else Google's.
 */
class DriveClient @Inject constructor(private val io: CoroutineDispatcher) {

    /**
     * After call, Success holds the raw body; after read, it holds the picked id. Only a 401 sets
     * authRejected.
     */
    sealed class Result {
        data class Success(val value: String) : Result()
        data class Failure(
            val code: BackupFailureCode,
            val message: String,
            val authRejected: Boolean,
        ) : Result()
    }

    /** Id of the "CallVault" folder, created when Drive has none. */
    suspend fun ensureFolder(token: String): Result = withContext(io) {
        // The next line URL-encodes this query, and fields=files(id) trims the answer to ids
        // alone.
        val q = "name = '$FOLDER_NAME' and mimeType = '$FOLDER_MIME' and trashed = false"
        val found = read(call(token, "GET", "/drive/v3/files?q=${URLEncoder.encode(q, "UTF-8")}&fields=files(id)")) {
            // An answer of {"files":[]} has no first object, so the value is "", which marks that
            // the folder must be created.
            it.getJSONArray("files").optJSONObject(0)?.getString("id") ?: ""
        }
        // A failure or a found id ends here. Only a successful empty search goes on to create the
        // folder.
        if (found !is Result.Success || found.value.isNotEmpty()) return@withContext found

        val metadata = JSONObject().put("name", FOLDER_NAME).put("mimeType", FOLDER_MIME)
        read(call(token, "POST", "/drive/v3/files", "application/json; charset=UTF-8", metadata.toString().toByteArray())) {
            it.getString("id")
        }
    }

    /** Uploads [file] under its own name into [folderId]; the result is the new file's id. */
    suspend fun upload(token: String, folderId: String, file: File, mimeType: String): Result = withContext(io) {
        // A random UUID makes it unlikely that the delimiter also appears inside the file's bytes.
        val boundary = "callvault-" + UUID.randomUUID()
        val metadata = JSONObject()
            .put("name", file.name)
            .put("mimeType", mimeType)
            .put("parents", JSONArray().put(folderId))
        // The first part holds the JSON metadata and the second holds the raw file bytes. The
        // closing delimiter is appended after the bytes.
        val head = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n" +
            "--$boundary\r\nContent-Type: $mimeType\r\n\r\n"
        val body = try {
            // The whole file is read into memory. A read error returns before any request is sent.
            head.toByteArray() + file.readBytes() + "\r\n--$boundary--\r\n".toByteArray()
        } catch (e: IOException) {
            return@withContext Result.Failure(BackupFailureCode.SERVER_ERROR, "cannot read ${file.name}: ${e.message}", false)
        }
        read(call(token, "POST", "/upload/drive/v3/files?uploadType=multipart&fields=id", "multipart/related; boundary=$boundary", body)) {
            it.getString("id")
        }
    }

    /** A 2xx answer's JSON read by [pick]; an answer it cannot read is a server error. */
    private fun read(result: Result, pick: (JSONObject) -> String): Result {
        if (result !is Result.Success) return result
        return try {
            Result.Success(pick(JSONObject(result.value)))
        } catch (e: JSONException) {
            Result.Failure(BackupFailureCode.SERVER_ERROR, "unreadable answer from Drive: ${e.message}", false)
        }
    }

    /** One request; the answer's body on 2xx, else the failure its status maps to. */
    private fun call(
        token: String,
        method: String,
        path: String,
        contentType: String? = null,
        body: ByteArray? = null,
    ): Result {
        // Read on every request, so a change to the property applies to the next call.
        val base = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL
        return try {
            val connection = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    // Sends the body with a known Content-Length instead of in chunks.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request and blocks for up to the timeouts.
                val status = connection.responseCode
                if (status in 200..299) {
                    Result.Success(connection.inputStream.use { String(it.readBytes()) })
                } else {
                    // errorStream can be null, which gives an empty detail. At most 200 characters
                    // of it go into the message.
                    val detail = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                    // For example, 401 gives AUTH_EXPIRED with authRejected true, 429 gives
                    // QUOTA_EXCEEDED, and 500 gives SERVER_ERROR.
                    val code = when (status) {
                        401 -> BackupFailureCode.AUTH_EXPIRED
                        403, 429 -> BackupFailureCode.QUOTA_EXCEEDED
                        else -> BackupFailureCode.SERVER_ERROR
                    }
                    Result.Failure(code, "HTTP $status from Drive: ${detail.take(200)}", status == 401)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Timeouts are IOExceptions too, so a server that stops answering is also reported as
            // NO_NETWORK.
            Result.Failure(BackupFailureCode.NO_NETWORK, e.message ?: "network unavailable", false)
        }
    }

    companion object {
        /** System property holding Drive's base URL, e.g. a server on this machine for a run. */
        const val BASE_URL_PROPERTY = "callvault.drive.url"
        const val DEFAULT_BASE_URL = "https://www.googleapis.com"
        const val FOLDER_NAME = "CallVault"
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /**
         * Applies to both connecting and reading, so one request can take up to about 60 s.
         */
        private const val TIMEOUT_MS = 30_000
    }
}
