/*
 * Routes each capability key to one Slack Web API call made with the connection's token. Reads go
 * through list, which adds limit and cursor, sends a GET, and lets answer turn HTTP and
 * Slack-level failures into results. Each element of the named response array then goes through a
 * per-capability mapper that may drop it. Writes go through postMessage, which builds a JSON body,
 * posts it and records evidence. Channel ids are checked against CHANNEL_ID before any call, and
 * failures come back as ConnectorOperationResult values rather than exceptions.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.JsonObject

/**
 * Slack Web API connector acting as the connecting user (user token). Reads channels, history,
 * threads and users; sends messages and thread replies. Direct-message conversations are refused,
 * and message text is returned as untrusted data.
 */
class SlackConnector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    /**
     * Shared helper bound to this provider; every send, parse, cursor and error mapping below goes
     * through it.
     */
    private val support = ProviderCallSupport("slack", TRUSTED_BASE_KEY)

    /**
     * Unknown capability keys are refused before the credential is resolved, so they never touch
     * it.
     */
    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        if (context.capabilityKey !in KNOWN_CAPABILITIES) return support.unsupported(context.capabilityKey)
        val credential = context.credential.resolve()
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for slack connection")
        // The access token wins over the bearer token when both are present; with neither, the
        // call fails as expired auth.
        val token = credential.accessToken ?: credential.bearerToken
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "slack credential has no usable token")
        return when (context.capabilityKey) {
            CAP_CHANNELS_READ -> readChannels(context, token, input)
            CAP_HISTORY_READ -> readHistory(context, token, input)
            CAP_THREADS_READ -> readThread(context, token, input)
            CAP_USERS_READ -> readUsers(context, token, input)
            CAP_MESSAGES_SEND -> postMessage(context, token, input, threaded = false)
            CAP_THREADS_REPLY -> postMessage(context, token, input, threaded = true)
            else -> support.unsupported(context.capabilityKey)
        }
    }

    /**
     * Asks for both public and private channels, excluding archived ones, in one listing.
     */
    private suspend fun readChannels(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val query = "types=public_channel,private_channel&exclude_archived=true"
        return list(context, token, input, "conversations.list", query, "channels") { ch ->
            val id = support.str(ch, "id")
            // Returning null drops the entry, because list maps with mapNotNull; an id that does
            // not fit CHANNEL_ID, such as one starting with D, never reaches the caller.
            if (!CHANNEL_ID.matches(id)) return@list null
            // Flags and counts are passed through as text, not parsed.
            mapOf(
                "id" to id,
                "name" to support.str(ch, "name"),
                "isPrivate" to support.str(ch, "is_private"),
                "isMember" to support.str(ch, "is_member"),
                "memberCount" to support.str(ch, "num_members"),
                "topic" to support.str(support.obj(ch, "topic"), "value"),
                "providerRef" to "slack:channel:$id",
            )
        }
    }

    private suspend fun readHistory(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        // The same channel check as every other channel-scoped capability, so direct-message
        // history cannot be read.
        val channel = channelId(input) ?: return support.invalid("channelId must be a public or private channel id (no direct messages)")
        val query = buildString {
            append("channel=").append(channel)
            // Both bounds are checked against TS before they are appended; the return inside the
            // let leaves readHistory itself. For example, channel C123 with oldest 12.5 gives
            // channel=C123&oldest=12.5.
            input["oldest"]?.let { if (!TS.matches(it)) return support.invalid("oldest must be a Slack timestamp"); append("&oldest=").append(it) }
            input["latest"]?.let { if (!TS.matches(it)) return support.invalid("latest must be a Slack timestamp"); append("&latest=").append(it) }
        }
        return list(context, token, input, "conversations.history", query, "messages") { message(channel, it) }
    }

    private suspend fun readThread(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult {
        val channel = channelId(input) ?: return support.invalid("channelId must be a public or private channel id (no direct messages)")
        // threadTs is required here and must fit TS; it is sent as ts to name the parent message.
        val threadTs = input["threadTs"]?.takeIf { TS.matches(it) } ?: return support.invalid("threadTs must be a Slack timestamp")
        return list(context, token, input, "conversations.replies", "channel=$channel&ts=$threadTs", "messages") { message(channel, it) }
    }

    /**
     * Passes an empty query, so list builds only limit and cursor, e.g. users.list?limit=100 on a
     * first page.
     */
    private suspend fun readUsers(context: ConnectorExecutionContext, token: String, input: Map<String, String>): ConnectorOperationResult =
        list(context, token, input, "users.list", "", "members") { u ->
            val id = support.str(u, "id")
            // Bots and deactivated accounts are left out; only id, names and flags are returned.
            if (id.isBlank() || support.str(u, "deleted") == "true" || support.str(u, "is_bot") == "true") return@list null
            mapOf(
                "id" to id,
                "name" to support.str(u, "name"),
                "realName" to support.str(u, "real_name"),
                "displayName" to support.str(support.obj(u, "profile"), "display_name"),
                "isAdmin" to support.str(u, "is_admin"),
                "providerRef" to "slack:user:$id",
            )
        }

    /**
     * Checks run in order: channel, non-blank text, length, then threadTs only when threaded;
     * nothing is sent if any fails.
     */
    private suspend fun postMessage(context: ConnectorExecutionContext, token: String, input: Map<String, String>, threaded: Boolean): ConnectorOperationResult {
        val channel = channelId(input) ?: return support.invalid("channelId must be a public or private channel id (no direct messages)")
        val text = input["text"]?.takeIf { it.isNotBlank() } ?: return support.invalid("text is required")
        // With MAX_TEXT_CHARS of 4000, a 4000-character text passes and 4001 is refused.
        if (text.length > MAX_TEXT_CHARS) return support.invalid("text exceeds $MAX_TEXT_CHARS characters")
        // For a plain send, any threadTs in the input is ignored and the message goes to the
        // channel top level.
        val threadTs = if (threaded) input["threadTs"]?.takeIf { TS.matches(it) } ?: return support.invalid("threadTs must be a Slack timestamp") else null
        val body = buildString {
            // Each value is written through support.jsonString instead of being concatenated raw
            // into the JSON.
            append("{\"channel\":").append(support.jsonString(channel))
            append(",\"text\":").append(support.jsonString(text))
            threadTs?.let { append(",\"thread_ts\":").append(support.jsonString(it)) }
            // Links and mentions are sent as literal text, never expanded into broadcasts.
            append(",\"unfurl_links\":false,\"parse\":\"none\"}")
        }
        // A missing response is reported as a write timeout.
        val response = support.send(context, "POST", "chat.postMessage", auth(token), body, "application/json; charset=utf-8")
            ?: return support.timeout(isWrite = true)
        // The lambda returns from postMessage, so any error result from answer ends the call here.
        val root = answer(response, isWrite = true) { return it }
        // Even when Slack says ok, a reply whose ts does not fit TS is treated as malformed, and
        // no evidence is recorded.
        val ts = support.str(root, "ts").takeIf { TS.matches(it) } ?: return support.malformed()
        context.evidence.recordProviderEntityRef("slack:message:$channel:$ts")
        context.evidence.recordSummary("slack message sent channel=$channel threaded=$threaded")
        // threadTs falls back to the new message's own ts, so a top-level message at ts 12.5
        // reports threadTs 12.5.
        return support.ok(context, listOf(mapOf("channelId" to channel, "ts" to ts, "threadTs" to (threadTs ?: ts))), null)
    }

    private suspend fun list(
        context: ConnectorExecutionContext,
        token: String,
        input: Map<String, String>,
        method: String,
        query: String,
        arrayKey: String,
        mapper: (JsonObject) -> Map<String, String>?,
    ): ConnectorOperationResult {
        // A null cursor means the input cursor was rejected; an empty one means the first page.
        val cursor = support.providerCursor(context, input) ?: return support.invalidCursor()
        val limit = support.limit(input, DEFAULT_LIMIT, MAX_LIMIT)
        val path = buildString {
            // For example, conversations.history with limit 100, query channel=C123 and cursor abc
            // gives conversations.history?limit=100&channel=C123&cursor=abc, with the cursor
            // passed through support.encode.
            append(method).append("?limit=").append(limit)
            if (query.isNotEmpty()) append('&').append(query)
            if (cursor.isNotEmpty()) append("&cursor=").append(support.encode(cursor))
        }
        val response = support.send(context, "GET", path, auth(token)) ?: return support.timeout(isWrite = false)
        // The lambda returns from list, so an HTTP or Slack-level error ends the read here.
        val root = answer(response, isWrite = false) { return it }
        // A missing or non-array field under arrayKey is reported as malformed.
        val entries = support.objects(root[arrayKey]) ?: return support.malformed()
        val items = entries.mapNotNull(mapper)
        // Slack's next cursor sits under response_metadata; it is handed to bindCursor whether or
        // not it is empty.
        val next = support.str(support.obj(root, "response_metadata"), "next_cursor")
        // The count is taken after the mapper has dropped entries.
        context.evidence.recordSummary("slack $method read count=${items.size}")
        return support.ok(context, items, support.bindCursor(context, next))
    }

    /** Slack answers 200 with {"ok":false,"error":...} for most failures; both layers are mapped here. */
    private inline fun answer(response: SafeHttpResponse, isWrite: Boolean, onError: (ConnectorOperationResult) -> Nothing): JsonObject {
        // HTTP-level failures are mapped first; Slack-level errors only arrive in a body that came
        // back successfully.
        if (!response.isOk) onError(support.mapError(response, isWrite))
        // An unreadable body on a write yields unknownOutcome, since the post may or may not have
        // taken effect; on a read it is simply malformed.
        val root = support.parseObject(response.body) ?: onError(if (isWrite) support.unknownOutcome() else support.malformed())
        // Only an ok field that reads exactly true counts as success; anything else falls through
        // to the error mapping.
        if (support.str(root, "ok") == "true") return root
        val error = support.str(root, "error")
        // Unlisted codes, and a blank error, become INTERNAL_ERROR, with blank shown as unknown.
        onError(
            when (error) {
                "invalid_auth", "not_authed", "token_revoked", "token_expired", "account_inactive" ->
                    support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "slack credential rejected ($error)")
                "missing_scope", "not_in_channel", "restricted_action", "is_archived", "cant_reply_to_message", "no_permission" ->
                    support.fail(CapabilityError.PROVIDER_FORBIDDEN, "slack denied the operation ($error)")
                "channel_not_found", "thread_not_found", "message_not_found", "user_not_found" ->
                    support.fail(CapabilityError.PROVIDER_NOT_FOUND, "slack resource not found ($error)")
                "ratelimited" -> support.rateLimited(support.retryAfterMillis(response))
                "msg_too_long", "no_text", "invalid_cursor", "invalid_ts_latest", "invalid_ts_oldest", "invalid_arguments" ->
                    support.fail(CapabilityError.INVALID_INPUT, "slack rejected the request ($error)")
                else -> support.fail(CapabilityError.INTERNAL_ERROR, "slack error ${error.ifBlank { "unknown" }}")
            },
        )
    }

    /**
     * Returns null, and so drops the message, when its ts does not fit TS.
     */
    private fun message(channel: String, m: JsonObject): Map<String, String>? {
        val ts = support.str(m, "ts").takeIf { TS.matches(it) } ?: return null
        return mapOf(
            "channelId" to channel,
            "ts" to ts,
            "threadTs" to support.str(m, "thread_ts"),
            "userId" to support.str(m, "user"),
            "subtype" to support.str(m, "subtype"),
            "replyCount" to support.str(m, "reply_count"),
            "text" to support.str(m, "text").take(MAX_TEXT_CHARS),
            "contentTrust" to "UNTRUSTED",
            "providerRef" to "slack:message:$channel:$ts",
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * Surrounding spaces are trimmed before the check, so " C123 " is accepted as C123; a
     * D-prefixed id gives null.
     */
    private fun channelId(input: Map<String, String>): String? = input["channelId"]?.trim()?.takeIf { CHANNEL_ID.matches(it) }

    /**
     * Bearer header shared by reads and writes.
     */
    private fun auth(token: String): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    companion object {
        const val MODULE_KEY: String = "slack"
        const val TRUSTED_BASE_KEY: String = "slack"
        const val DEFAULT_BASE_URL: String = "https://slack.com/api/"

        const val CAP_CHANNELS_READ: String = "slack.channels.read"
        const val CAP_HISTORY_READ: String = "slack.history.read"
        const val CAP_THREADS_READ: String = "slack.threads.read"
        const val CAP_USERS_READ: String = "slack.users.read"
        const val CAP_MESSAGES_SEND: String = "slack.messages.send"
        const val CAP_THREADS_REPLY: String = "slack.threads.reply"

        // DEFAULT_LIMIT applies when the input gives no limit, and MAX_LIMIT caps it through
        // support.limit.
        const val DEFAULT_LIMIT: Int = 100
        const val MAX_LIMIT: Int = 200
        const val MAX_TEXT_CHARS: Int = 4_000

        // Each entry holds a key, a label and a flag; the flag is true only for the two
        // capabilities that post messages.
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_CHANNELS_READ, "List Slack channels", false),
            Triple(CAP_HISTORY_READ, "Read Slack channel history", false),
            Triple(CAP_THREADS_READ, "Read Slack thread", false),
            Triple(CAP_USERS_READ, "List Slack users", false),
            Triple(CAP_MESSAGES_SEND, "Send Slack message", true),
            Triple(CAP_THREADS_REPLY, "Reply in Slack thread", true),
        )

        // Derived from CAPABILITIES, so adding a capability there also admits it in execute.
        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()

        // Public (C) and private (G) channels only; D (direct message) ids never match.
        private val CHANNEL_ID = Regex("^[CG][A-Z0-9]{2,20}$")
        // Digits, a dot, then digits: 12.5 matches, while 12 or 12. does not.
        private val TS = Regex("^[0-9]{1,12}\\.[0-9]{1,8}$")
    }
}
