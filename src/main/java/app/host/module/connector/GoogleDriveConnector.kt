/*
 * Runs Google Drive capabilities for a connector call: execute checks the capability key and
 * extracts a token, then routes to one handler per capability. Every handler validates its input
 * before sending any request through ProviderCallSupport, and maps the JSON answer into flat
 * string maps with mapFile. Reads return typed results and record evidence. The two writes send a
 * create request or a content-replace request, and when the provider's answer is lost or
 * unreadable they report an unknown outcome rather than a failure. Files in the trash are treated
 * as not found.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Google Drive v3 connector. Search is typed (no raw query language reaches Drive), content reads
 * are size-bounded text, and writes only create or replace plain-text files. There is no delete,
 * sharing or permission operation.
 */
class GoogleDriveConnector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    private val support = ProviderCallSupport("google-drive", TRUSTED_BASE_KEY)

    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        // Unknown keys are refused before the credential is resolved, so no token is touched for
        // them.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) return support.unsupported(context.capabilityKey)
        val credential = context.credential.resolve()
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for google-drive connection")
        // An access token is preferred; the bearer token is the fallback.
        val token = credential.accessToken ?: credential.bearerToken
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "google-drive credential has no usable token")
        return try {
            when (context.capabilityKey) {
                CAP_FILES_SEARCH -> search(context, token, input)
                CAP_FOLDERS_LIST -> listFolder(context, token, input)
                CAP_METADATA_READ -> readMetadata(context, token, input)
                CAP_CONTENT_READ -> readContent(context, token, input)
                CAP_FILES_CREATE -> createTextFile(context, token, input)
                CAP_FILES_UPDATE -> updateTextFile(context, token, input)
                else -> support.unsupported(context.capabilityKey)
            }
        } catch (e: SafeHttpResponseTooLargeException) {
            // Only the too-large exception is mapped here; any other exception from a handler
            // propagates.
            support.fail(CapabilityError.PROVIDER_RESPONSE_TOO_LARGE, "google-drive response exceeded the size limit")
        }
    }

    private suspend fun search(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        // The trashed clause is always present, so a list of size 1 below means the caller gave no
        // filter. The returns inside these let blocks leave search itself, because let is inline.
        val clauses = mutableListOf("trashed = false")
        input["nameContains"]?.takeIf { it.isNotBlank() }?.let {
            if (it.length > 200) return support.invalid("nameContains exceeds 200 characters")
            // Values are quoted via quote; e.g. O'Brien becomes name contains 'O\'Brien'.
            clauses += "name contains ${quote(it)}"
        }
        input["mimeType"]?.takeIf { it.isNotBlank() }?.let {
            if (it !in SEARCHABLE_MIME_TYPES) return support.invalid("mimeType is not a supported search type")
            clauses += "mimeType = ${quote(it)}"
        }
        input["modifiedAfter"]?.takeIf { it.isNotBlank() }?.let {
            // OffsetDateTime.parse needs an explicit offset, so a date-time without a zone is
            // refused. The caller's original text, not a reformatted one, goes into the query.
            if (runCatching { OffsetDateTime.parse(it) }.isFailure) return support.invalid("modifiedAfter must be an RFC 3339 date-time")
            clauses += "modifiedTime > ${quote(it)}"
        }
        input["folderId"]?.takeIf { it.isNotBlank() }?.let {
            // A folderId that is present but malformed is an error, not ignored.
            val folder = fileId(it) ?: return support.invalid("folderId is malformed")
            clauses += "${quote(folder)} in parents"
        }
        if (clauses.size == 1) return support.invalid("at least one of nameContains, mimeType, modifiedAfter or folderId is required")
        return listFiles(context, token, input, clauses.joinToString(" and "))
    }

    private suspend fun listFolder(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        // A missing folderId and a malformed one both give the same "required" error.
        val folder = fileId(input["folderId"]) ?: return support.invalid("folderId is required")
        return listFiles(context, token, input, "${quote(folder)} in parents and trashed = false")
    }

    private suspend fun listFiles(context: ConnectorExecutionContext, token: String, input: Map<String, String>, q: String): ConnectorOperationResult {
        // An empty token means the first page; null means the caller's cursor was not accepted.
        val pageToken = support.providerCursor(context, input) ?: return support.invalidCursor()
        // Clamped to 1..100, with 50 when absent; e.g. limit=500 asks Drive for 100.
        val limit = support.limit(input, DEFAULT_LIMIT, MAX_LIMIT)
        val path = buildString {
            // orderBy is already encoded here; q and fields are encoded below because they contain
            // spaces, quotes and parentheses.
            append("drive/v3/files?spaces=drive&orderBy=modifiedTime%20desc")
            append("&pageSize=").append(limit)
            append("&q=").append(support.encode(q))
            append("&fields=").append(support.encode("nextPageToken,files($FILE_FIELDS)"))
            // Drive gets a pageToken only when a listing is being continued.
            if (pageToken.isNotEmpty()) append("&pageToken=").append(support.encode(pageToken))
        }
        // A null response (a timeout or a passed deadline) is a plain timeout, because this is a
        // read.
        val response = support.send(context, "GET", path, auth(token)) ?: return support.timeout(isWrite = false)
        if (!response.isOk) return support.mapError(response, isWrite = false)
        val root = support.parseObject(response.body) ?: return support.malformed()
        // A missing files array, or any entry that is not an object, makes the whole response
        // malformed.
        val files = support.objects(root["files"]) ?: return support.malformed()
        // Entries whose id fails FILE_ID are dropped silently, so the recorded count can be lower
        // than the number Drive returned.
        val items = files.mapNotNull(::mapFile)
        context.evidence.recordSummary("google-drive files listed count=${items.size}")
        // The provider's nextPageToken is wrapped in a cursor bound to this tenant, connection and
        // capability. A missing token gives no cursor, so hasMore is false.
        return support.ok(context, items, support.bindCursor(context, support.str(root, "nextPageToken")))
    }

    private suspend fun readMetadata(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val id = fileId(input["fileId"]) ?: return support.invalid("fileId is required")
        // metadata is inline, so the return in this lambda ends readMetadata with the error
        // result.
        val file = metadata(context, token, id, isWrite = false) { return it }
        // Null when the returned id does not match FILE_ID.
        val item = mapFile(file) ?: return support.malformed()
        context.evidence.recordProviderEntityRef("google-drive:file:$id")
        return support.ok(context, listOf(item), null)
    }

    private suspend fun readContent(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val id = fileId(input["fileId"]) ?: return support.invalid("fileId is required")
        val file = metadata(context, token, id, isWrite = false) { return it }
        val mimeType = support.str(file, "mimeType")
        val path = when {
            // Google Docs, Sheets and Slides are exported: Docs and Slides as text/plain, Sheets
            // as text/csv. No size pre-check applies to exports; their text is only cut to
            // MAX_CONTENT_CHARS below.
            mimeType in EXPORTS -> "drive/v3/files/$id/export?mimeType=${support.encode(EXPORTS.getValue(mimeType))}"
            isText(mimeType) -> {
                // The size check uses the byte size from metadata; a missing or non-numeric size
                // reads as 0 and passes.
                val size = support.str(file, "size").toLongOrNull() ?: 0L
                if (size > MAX_CONTENT_BYTES) return support.invalid("file is larger than $MAX_CONTENT_BYTES bytes")
                "drive/v3/files/$id?alt=media"
            }
            else -> return support.invalid("only text files and Google Docs/Sheets/Slides can be read as content")
        }
        // This Accept header replaces the JSON default, which send adds only when none is given,
        // so raw file text or export text can be returned.
        val response = support.send(context, "GET", path, auth(token) + ("Accept" to "*/*")) ?: return support.timeout(isWrite = false)
        if (!response.isOk) return support.mapError(response, isWrite = false)
        // Example: a 250,000-character body returns its first 200,000 characters with
        // truncated=true, and the summary records chars=200000.
        val truncated = response.body.length > MAX_CONTENT_CHARS
        context.evidence.recordProviderEntityRef("google-drive:file:$id")
        context.evidence.recordSummary("google-drive content read file=$id chars=${minOf(response.body.length, MAX_CONTENT_CHARS)}")
        // contentTrust marks the file text as UNTRUSTED for whatever consumes the item.
        return support.ok(
            context,
            listOf(
                mapOf(
                    "fileId" to id,
                    "name" to support.str(file, "name"),
                    "mimeType" to mimeType,
                    "content" to response.body.take(MAX_CONTENT_CHARS),
                    "truncated" to truncated.toString(),
                    "contentTrust" to "UNTRUSTED",
                ),
            ),
            null,
        )
    }

    private suspend fun createTextFile(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        // The name is trimmed first, so a name of only spaces is refused; it must be 1 to 255
        // characters.
        val name = input["name"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 255 } ?: return support.invalid("name is required (max 255 characters)")
        // A blank mimeType falls back to text/plain before the allow-list check.
        val mimeType = input["mimeType"]?.takeIf { it.isNotBlank() } ?: "text/plain"
        if (mimeType !in WRITABLE_MIME_TYPES) return support.invalid("mimeType must be one of $WRITABLE_MIME_TYPES")
        val content = input["content"] ?: return support.invalid("content is required")
        // The limit is counted in characters, not bytes.
        if (content.length > MAX_CONTENT_CHARS) return support.invalid("content exceeds $MAX_CONTENT_CHARS characters")
        // An absent or blank folderId means no parent; a malformed one ends the call through the
        // non-local return.
        val folder = input["folderId"]?.takeIf { it.isNotBlank() }?.let { fileId(it) ?: return support.invalid("folderId is malformed") }
        // Built by hand; jsonString quotes and escapes each value, so names with quotes or
        // backslashes still give valid JSON.
        val metadata = buildString {
            append("{\"name\":").append(support.jsonString(name))
            append(",\"mimeType\":").append(support.jsonString(mimeType))
            folder?.let { append(",\"parents\":[").append(support.jsonString(it)).append(']') }
            append('}')
        }
        // A fresh random boundary is used per request, with the dashes removed from the UUID.
        val boundary = "colter-" + UUID.randomUUID().toString().replace("-", "")
        // Multipart/related upload: the first part is the JSON metadata, the second is the content
        // with its MIME type, and the boundary followed by "--" closes the body.
        val body = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n" +
            "--$boundary\r\nContent-Type: $mimeType; charset=UTF-8\r\n\r\n$content\r\n--$boundary--"
        val path = "upload/drive/v3/files?uploadType=multipart&fields=${support.encode(FILE_FIELDS)}"
        // A lost answer on a write is an unknown outcome, because Drive may already have created
        // the file.
        val response = support.send(context, "POST", path, auth(token), body, "multipart/related; boundary=$boundary")
            ?: return support.timeout(isWrite = true)
        return written(context, response, "created")
    }

    private suspend fun updateTextFile(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val id = fileId(input["fileId"]) ?: return support.invalid("fileId is required")
        val content = input["content"] ?: return support.invalid("content is required")
        if (content.length > MAX_CONTENT_CHARS) return support.invalid("content exceeds $MAX_CONTENT_CHARS characters")
        // Pre-read: only existing plain-text files are replaced, and a stale expectedVersion is refused.
        val file = metadata(context, token, id, isWrite = false) { return it }
        // The pre-read above passes isWrite=false because nothing has been written yet, so a
        // timeout or 5xx there is a plain failure. A Google Doc or any other non-writable type
        // stops here.
        val mimeType = support.str(file, "mimeType")
        if (mimeType !in WRITABLE_MIME_TYPES) return support.invalid("only plain-text files can be updated")
        // A blank or absent expectedVersion skips the check; otherwise it must equal the version
        // string exactly, e.g. "12" against "13" gives PROVIDER_CONFLICT.
        input["expectedVersion"]?.takeIf { it.isNotBlank() }?.let {
            if (it != support.str(file, "version")) return support.fail(CapabilityError.PROVIDER_CONFLICT, "file changed since it was read")
        }
        // Only the new content is sent, labelled with the file's existing MIME type.
        val path = "upload/drive/v3/files/$id?uploadType=media&fields=${support.encode(FILE_FIELDS)}"
        val response = support.send(context, "PATCH", path, auth(token), content, "$mimeType; charset=UTF-8")
            ?: return support.timeout(isWrite = true)
        return written(context, response, "updated")
    }

    private fun written(context: ConnectorExecutionContext, response: SafeHttpResponse, verb: String): ConnectorOperationResult {
        // isWrite=true here, so a 5xx becomes an unknown outcome.
        if (!response.isOk) return support.mapError(response, isWrite = true)
        // A 2xx answer that cannot be parsed or lacks a valid id still means the write may have
        // happened, so it is reported as an unknown outcome, not a failure.
        val item = support.parseObject(response.body)?.let(::mapFile) ?: return support.unknownOutcome()
        // getValue cannot fail here: mapFile only returns maps with an id of at least 10
        // characters, and filterValues keeps that entry.
        context.evidence.recordProviderEntityRef("google-drive:file:${item.getValue("id")}")
        context.evidence.recordSummary("google-drive file $verb id=${item.getValue("id")}")
        return support.ok(context, listOf(item), null)
    }

    private suspend inline fun metadata(
        context: ConnectorExecutionContext,
        token: String,
        id: String,
        isWrite: Boolean,
        onError: (ConnectorOperationResult) -> Nothing,
    ): JsonObject {
        // FILE_FIELDS includes trashed, so the trash check below runs on this same response.
        val response = support.send(context, "GET", "drive/v3/files/$id?fields=${support.encode(FILE_FIELDS)}", auth(token))
            ?: onError(support.timeout(isWrite))
        // onError returns Nothing, so each call here ends the caller with the given result.
        // isWrite decides whether a timeout or 5xx is reported as an unknown outcome.
        if (!response.isOk) onError(support.mapError(response, isWrite))
        val file = support.parseObject(response.body) ?: onError(support.malformed())
        // A trashed file is reported as not found, so reads and updates never act on it.
        if (support.str(file, "trashed") == "true") onError(support.fail(CapabilityError.PROVIDER_NOT_FOUND, "file is in the trash"))
        return file
    }

    private fun mapFile(o: JsonObject): Map<String, String>? {
        // An id that does not match FILE_ID makes the whole entry null.
        val id = support.str(o, "id").takeIf { FILE_ID.matches(it) } ?: return null
        // Fields the response lacks are removed by filterValues, so e.g. a file with no size comes
        // back without a size key. parents is joined with commas, and isFolder and providerRef are
        // always present.
        return mapOf(
            "id" to id,
            "name" to support.str(o, "name"),
            "mimeType" to support.str(o, "mimeType"),
            "modifiedTime" to support.str(o, "modifiedTime"),
            "size" to support.str(o, "size"),
            "version" to support.str(o, "version"),
            "webViewLink" to support.str(o, "webViewLink"),
            "parents" to (o["parents"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.joinToString(",").orEmpty(),
            "isFolder" to (support.str(o, "mimeType") == FOLDER_MIME).toString(),
            "providerRef" to "google-drive:file:$id",
        ).filterValues { it.isNotEmpty() }
    }

    private fun isText(mimeType: String): Boolean = mimeType.startsWith("text/") || mimeType in TEXT_APPLICATION_TYPES

    /**
     * Trims the value and requires 10 to 200 letters, digits, '_' or '-', so an accepted id has no
     * character that needs encoding in a URL path. A null or non-matching value gives null.
     */
    private fun fileId(raw: String?): String? = raw?.trim()?.takeIf { FILE_ID.matches(it) }

    /** Drive query literal: single quotes and backslashes escaped. */
    private fun quote(value: String): String = "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    companion object {
        const val MODULE_KEY: String = "google-drive"
        // send passes this key as the x-colter-trusted-base header.
        const val TRUSTED_BASE_KEY: String = "google-drive"
        const val DEFAULT_BASE_URL: String = "https://www.googleapis.com/"

        const val CAP_FILES_SEARCH: String = "google_drive.files.search"
        const val CAP_METADATA_READ: String = "google_drive.files.metadata.read"
        const val CAP_CONTENT_READ: String = "google_drive.files.content.read"
        const val CAP_FOLDERS_LIST: String = "google_drive.folders.list"
        const val CAP_FILES_CREATE: String = "google_drive.files.create"
        const val CAP_FILES_UPDATE: String = "google_drive.files.update"

        const val DEFAULT_LIMIT: Int = 50
        const val MAX_LIMIT: Int = 100
        // Bytes, checked against Drive's reported size before a download.
        const val MAX_CONTENT_BYTES: Long = 1_000_000L
        // Characters; this limit caps both the returned content and the write input.
        const val MAX_CONTENT_CHARS: Int = 200_000

        // The Boolean is true only for the create and update capabilities, the two that write.
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_FILES_SEARCH, "Search Google Drive files", false),
            Triple(CAP_METADATA_READ, "Read Google Drive file metadata", false),
            Triple(CAP_CONTENT_READ, "Read Google Drive file content", false),
            Triple(CAP_FOLDERS_LIST, "List Google Drive folder", false),
            Triple(CAP_FILES_CREATE, "Create Google Drive text file", true),
            Triple(CAP_FILES_UPDATE, "Update Google Drive text file", true),
        )

        // Derived from CAPABILITIES, so the gate in execute always matches the list.
        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()

        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        private const val FILE_FIELDS = "id,name,mimeType,modifiedTime,size,version,webViewLink,parents,trashed"
        private val FILE_ID = Regex("^[A-Za-z0-9_-]{10,200}$")
        private val WRITABLE_MIME_TYPES = setOf("text/plain", "text/markdown", "text/csv")
        private val TEXT_APPLICATION_TYPES = setOf("application/json", "application/xml", "application/x-yaml")
        // The keys also serve as the test for whether readContent exports a file.
        private val EXPORTS = mapOf(
            "application/vnd.google-apps.document" to "text/plain",
            "application/vnd.google-apps.spreadsheet" to "text/csv",
            "application/vnd.google-apps.presentation" to "text/plain",
        )
        // Allow-list for the mimeType search filter.
        private val SEARCHABLE_MIME_TYPES = setOf(
            FOLDER_MIME,
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.presentation",
            "application/pdf",
            "text/plain",
            "text/markdown",
            "text/csv",
        )
    }
}
