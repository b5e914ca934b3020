package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class TrelloConnector(
    private val json: Json
) : ModuleConnector {

    internal companion object {
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple("capability.trello.boards.read", "read", false),
            Triple("capability.trello.cards.read", "read", false),
            Triple("capability.trello.lists.read", "read", false),
            Triple("capability.trello.labels.read", "read", false),
            Triple("capability.trello.checklists.read", "read", false),
            Triple("capability.trello.comments.read", "read", false),
            Triple("capability.trello.cards.create", "write", true)
        )

        /**
         * All Trello id kinds share this pattern: 8 to 24 ASCII letters or digits, matched against
         * the whole string.
         */
        private val BOARD_ID = Regex("""[A-Za-z0-9]{8,24}""")
        private val CARD_ID = BOARD_ID
        private val LIST_ID = BOARD_ID
        private val LABEL_ID = BOARD_ID
        private val CHECKLIST_ID = BOARD_ID
        private val CHECK_ITEM_ID = BOARD_ID
    }


    private fun invalidId(field: String): ConnectorOperationResult =
        fail(
            CapabilityError.INVALID_INPUT,
            "$field is missing or malformed"
        )

    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    private fun parse(body: String): JsonElement? =
        runCatching { json.parseToJsonElement(body) }.getOrNull()

    private fun parseObject(body: String): JsonObject? = parse(body) as? JsonObject

    private fun parseObjectArray(body: String, label: String): List<JsonObject>? {
        val array = (parse(body) as? JsonArray) ?: return null
        // The non-local return makes the whole array fail when any element is not an object,
        // rather than dropping that element.
        return array.map { it as? JsonObject ?: return null }
    }

    private fun str(obj: JsonObject?, key: String): String =
        obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun boardItem(o: JsonObject): Map<String, String>? {
        val id = str(o, "id")
        if (!BOARD_ID.matches(id)) return null
        // Empty fields are removed, so consumers must treat an absent key as unknown rather than
        // expect an empty value.
        return mapOf(
            "id" to id,
            "name" to str(o, "name"),
            "shortLink" to str(o, "shortLink"),
            "url" to str(o, "url"),
            "closed" to str(o, "closed"),
            "updatedAt" to str(o, "dateLastActivity")
        ).filterValues { it.isNotEmpty() }
    }

    private fun cardItemStrict(o: JsonObject): Map<String, String>? {
        val id = str(o, "id")
        val boardId = str(o, "idBoard")
        val listId = str(o, "idList")
        val closed = str(o, "closed")
        if (!CARD_ID.matches(id) || !BOARD_ID.matches(boardId) || !LIST_ID.matches(listId)) {
            return null
        }
        // Only a literal true or false is accepted, so a missing "closed" field rejects the card.
        if (closed !in setOf("true", "false")) return null
        val desc = str(o, "desc")
        val version = str(o, "dateLastActivity")
        // The hash covers identity, location, name, description, archive flag and activity time,
        // so any change to these yields a new hash; fields are joined with "|", so a "|" inside
        // name or description can make two different cards hash alike.
        val hash = sha256Hex(listOf(id, boardId, listId, str(o, "name"), desc, str(o, "closed"), version).joinToString("|"))
        // One malformed label id rejects the entire card, not just the label; a missing "idLabels"
        // gives an empty string, which the final filter removes.
        val labels = (o["idLabels"] as? JsonArray)?.map {
            (it as? JsonPrimitive)?.contentOrNull.orEmpty().takeIf(LABEL_ID::matches) ?: return null
        }?.joinToString(",") ?: ""
        return mapOf(
            "id" to id,
            "boardId" to boardId,
            "listId" to listId,
            "name" to str(o, "name"),
            "description" to desc,
            "state" to if (str(o, "closed") == "true") "archived" else "open",
            "closed" to closed,
            "due" to str(o, "due"),
            "itemId" to extractItemId(desc),
            "version" to version,
            "hash" to hash,
            "labels" to labels
        ).filterValues { it.isNotEmpty() }
    }

    private fun commentItem(action: JsonObject, fallbackCardId: String): Map<String, String>? {
        val id = str(action, "id")
        // Both patterns are the same regex, so this accepts any 8 to 24 character alphanumeric id.
        if (!CHECK_ITEM_ID.matches(id) && !CARD_ID.matches(id)) return null
        val data = action["data"] as? JsonObject ?: return null
        // The card id embedded in the action wins; the caller's id is used only when the action
        // carries none, and either way it must still be well formed.
        val cardId = str(data["card"] as? JsonObject, "id").ifBlank { fallbackCardId }
        if (!CARD_ID.matches(cardId)) return null
        val text = str(data, "text")
        return mapOf(
            "id" to id,
            "cardId" to cardId,
            "text" to text,
            "time" to str(action, "date"),
            "state" to "comment"
        ).filterValues { it.isNotEmpty() }
    }

    private fun buildJsonObject(vararg pairs: Pair<String, String?>): String {
        // Null values are dropped, so a key appears only when it has a value; empty strings are
        // kept.
        val fields = pairs.mapNotNull { (key, value) -> value?.let { key to it } }
        if (fields.isEmpty()) {
            return "{}"
        }

        return fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${jsonString(key)}:${jsonString(value)}"
        }
    }

    /**
     * Escapes only backslash, quote, newline, carriage return and tab; other control characters
     * are written unchanged.
     */
    private fun jsonString(value: String): String =
        buildString {
            append('"')
            value.forEach { char ->
                when (char) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(char)
                }
            }
            append('"')
        }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    private fun withItemMarker(description: String, itemId: String): String {
        val marker = itemMarker(itemId)
        // Lines are trimmed before comparing, so an existing marker with surrounding whitespace is
        // still found and the marker is never appended twice.
        return if (description.lineSequence().any { it.trim() == marker }) {
            description
        } else if (description.isBlank()) {
            marker
        } else {
            "$description\n$marker"
        }
    }

    private fun itemMarker(itemId: String): String = "ITEM_ID:$itemId"

    /**
     * Only the first marker line counts; the result is everything after the prefix on that trimmed
     * line, or empty when no line has it.
     */
    private fun extractItemId(description: String): String =
        description.lineSequence().firstNotNullOfOrNull { line ->
            line.trim().takeIf { it.startsWith("ITEM_ID:") }
        }?.substringAfter("ITEM_ID:").orEmpty()

    private fun publicationMarker(
        context: ConnectorExecutionContext,
        cardId: String,
        publicationKey: String?,
        text: String
    ): String {
        // An explicit publication key makes the marker stable across retries; without one, the
        // marker depends on connection, card, correlation id and text, so any change to these
        // gives a different marker.
        val seed = if (!publicationKey.isNullOrBlank()) {
            publicationKey
        } else {
            "${context.connectionId.value}|$cardId|${context.correlationId}|$text"
        }
        // Twenty hex characters keep 80 bits of the digest.
        return "[COLTER_PUBLISH:${sha256Hex(seed).take(20)}]"
    }

    private fun resolveAuth(credential: CloudCredential?): TrelloAuth? {
        val parsed = parseCredentialBlob(credential?.apiKey)
        // A bare key is used only when it has no colon, since a colon marks a combined key and
        // token that failed to parse.
        val key = parsed?.first ?: credential?.apiKey?.takeIf { it.isNotBlank() && !it.contains(":") }
        // Token sources are tried in a fixed order: parsed blob, then access, bearer and refresh
        // tokens.
        val token = parsed?.second ?: credential?.accessToken ?: credential?.bearerToken ?: credential?.refreshToken
        if (key.isNullOrBlank() || token.isNullOrBlank()) return null
        // Reject header-breaking characters to prevent HTTP header injection.
        if (!isHeaderSafe(key) || !isHeaderSafe(token)) return null
        return TrelloAuth(key, token)
    }

    private fun parseCredentialBlob(apiKey: String?): Pair<String, String>? {
        val raw = apiKey?.trim().orEmpty()
        if (raw.isBlank()) return null
        // A JSON blob takes "apiKey" before "key" and "token" before "accessToken"; if either
        // value is blank the whole blob is rejected.
        if (raw.startsWith("{")) {
            val obj = parseObject(raw) ?: return null
            val key = str(obj, "apiKey").ifBlank { str(obj, "key") }
            val token = str(obj, "token").ifBlank { str(obj, "accessToken") }
            return if (key.isBlank() || token.isBlank()) null else key to token
        }
        // Splits at the first colon only, so a token may itself contain colons.
        if (raw.contains(":")) {
            val key = raw.substringBefore(':').trim()
            val token = raw.substringAfter(':').trim()
            return if (key.isBlank() || token.isBlank()) null else key to token
        }
        return null
    }

    private fun isHeaderSafe(value: String): Boolean =
        value.none { it == '\r' || it == '\n' }

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun validateBoardId(value: String?): String? = value?.takeIf(BOARD_ID::matches)
    private fun validateCardId(value: String?): String? = value?.takeIf(CARD_ID::matches)
    private fun validateListId(value: String?): String? = value?.takeIf(LIST_ID::matches)
    private fun validateLabelId(value: String?): String? = value?.takeIf(LABEL_ID::matches)
    private fun validateChecklistId(value: String?): String? = value?.takeIf(CHECKLIST_ID::matches)

}
