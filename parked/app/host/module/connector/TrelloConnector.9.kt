package app.host.module.connector

import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject

class TrelloConnector(
    private val secrets: SecretMaterialProvider,
    private val httpClient: SafeHttpClient,
    private val accountCacheRefresher: AccountCacheRefresher,
) : ModuleConnector {
    override fun descriptor(): ConnectorDescriptor {
        return ConnectorDescriptor(
            connectorId = "trello",
            connectedAccountId = "trello-account-1",
            capabilities = CAPABILITIES.map { entry ->
                ConnectorCapability(entry.first, entry.second, entry.third)
            },
        )
    }

    /**
     * Sealed results let callers handle a failure as a value carrying a ConnectorOperationResult,
     * separately from a successful outcome.
     */
    private sealed interface LabelsResult {
        data class Ok(val labelIds: Set<String>) : LabelsResult
        data class Error(val result: ConnectorOperationResult) : LabelsResult
    }

    private sealed interface ReconcileResult {
        data class Found(val card: JsonObject) : ReconcileResult
        data object NotFound : ReconcileResult
        data class Error(val result: ConnectorOperationResult) : ReconcileResult
    }

    private sealed interface CommentReadResult {
        data class Found(val comment: Map<String, String>) : CommentReadResult
        data object NotFound : CommentReadResult
        data class Error(val result: ConnectorOperationResult) : CommentReadResult
    }

    private sealed interface ValidationResult {
        data object Valid : ValidationResult
        data object Invalid : ValidationResult
        data class Error(val result: ConnectorOperationResult) : ValidationResult
    }

    private sealed interface HttpCallResult {
        data class Ok(val response: SafeHttpResponse) : HttpCallResult
        data class Error(val kind: CallErrorKind, val result: ConnectorOperationResult) : HttpCallResult
    }

    private enum class CallErrorKind {
        DeadlineExceeded,
        TimeoutSent,
    }

    /**
     * Null and any ID that isn't entirely ASCII letters and digits both return null, so callers
     * can't tell a missing ID from a malformed one.
     */
    private fun validateCheckItemId(value: String?): String? {
        val candidate = value ?: return null
        return if (CHECK_ITEM_ID.matches(candidate)) candidate else null
    }

    private fun jsonBuilderConfig(builder: JsonBuilder) {
        // Lets responses carrying extra fields decode without failing.
        builder.ignoreUnknownKeys = true
    }

    /**
     * Both casts throw ClassCastException when either side of the pair isn't a String; only the
     * value goes through jsonString, so the key is written unescaped.
     */
    private fun buildJsonObjectEntry(pair: Pair<*, *>): CharSequence {
        val key = pair.first as String
        val value = pair.second as String
        return "\"$key\":${jsonString(value)}"
    }

    private fun trimItemId(value: String): String {
        return value.trim()
    }

    /**
     * Always two lowercase digits; the byte is formatted as unsigned, so -1 gives "ff" and 10
     * gives "0a".
     */
    private fun byteToHex(b: Byte): CharSequence {
        return "%02x".format(b)
    }

    private data class TrelloAuth(val key: String, val token: String) {
        fun headerValue(): String {
            // Key and token are each escaped, so a quote or backslash in either can't end its
            // quoted value early or inject another header parameter.
            return "OAuth oauth_consumer_key=\"${escape(key)}\", oauth_token=\"${escape(token)}\""
        }

        // Escapes quotes and backslashes so the value fits inside a quoted header parameter.
        private fun escape(value: String): String {
            return value.fold(StringBuilder()) { builder, ch ->
                when (ch) {
                    '\\' -> builder.append("\\\\")
                    '"' -> builder.append("\\\"")
                    else -> builder.append(ch)
                }
            }.toString()
        }
    }

    companion object {
        /**
         * Each triple is name, mode and flag, in the order descriptor passes them to
         * ConnectorCapability.
         */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple("fetch", "fetch_write_only", true),
            Triple("list_boards", "fetch_write_only", true),
            Triple("list_lists", "fetch_write_only", true),
            Triple("list_cards", "fetch_write_only", true),
            Triple("create_card", "fetch_write_only", true),
            Triple("move_card", "fetch_write_only", true),
            Triple("update_card", "fetch_write_only", true),
            Triple("add_comment", "fetch_write_only", true),
            Triple("get_checklist_item", "fetch_write_only", true),
            Triple("toggle_check_item", "fetch_write_only", true),
        )
        /**
         * Anchored and using +, so an empty string, whitespace or any punctuation fails the match.
         */
        private val CHECK_ITEM_ID = Regex("^[A-Za-z0-9]+$")
    }
}
