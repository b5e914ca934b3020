package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject

class TrelloConnector : ModuleConnector {

    private enum class CallErrorKind { DeadlineExceeded, TimeoutSent }

    private fun boundBoardId(context: ConnectorExecutionContext): String? = validateBoardId(context.providerIdentity)

    /**
     * Resolves the target board. Every operation is constrained to the board bound by the provider identity.
     * A supplied board id must match the binding; operations without an explicit board id fall back to the
     * binding. Returns null when the binding is invalid, the supplied id is invalid, or it disagrees with the
     * binding.
     */
    private fun resolveBoardId(
        context: ConnectorExecutionContext,
        boardId: String?,
        allowMissing: Boolean = false,
    ): String? {
        val bound = boundBoardId(context) ?: return null
        val validated = boardId?.let { validateBoardId(it) }
        // A supplied id that fails validation returns null instead of falling back to the bound
        // board, so bad input is never silently redirected.
        if (boardId != null && validated == null) return null
        return when {
            // A valid id that differs from the binding is refused, keeping every operation on the
            // bound board.
            validated != null && validated != bound -> null
            validated == null && allowMissing -> bound
            else -> validated ?: bound
        }
    }

    private fun request(method: String, path: String, auth: TrelloAuth, body: String? = null): SafeHttpRequest {
        val headers = mutableMapOf("x-colter-trusted-base" to "trello", "Accept" to "application/json", "Authorization" to auth.headerValue())
        if (body != null) headers["Content-Type"] = "application/json"
        return SafeHttpRequest(method, path, headers, body)
    }

    private suspend fun call(context: ConnectorExecutionContext, req: SafeHttpRequest, writeAttempt: Boolean = false): HttpCallResult {
        // Checking the deadline before the call means no request is sent once time is up, so this
        // path always reports a plain timeout, never an uncertain outcome.
        if (Clock.System.now() > context.deadline) {
            return HttpCallResult.Error(CallErrorKind.DeadlineExceeded, fail(CapabilityError.PROVIDER_TIMEOUT, "trello deadline exceeded before provider call"))
        }
        val response = context.http.execute(req)
        return if (response.timedOut) {
            // A timed-out write may already have reached the provider, so it is reported as
            // outcome unknown instead of failed, which would invite a blind retry.
            if (writeAttempt) {
                HttpCallResult.Error(CallErrorKind.TimeoutSent, uncertain("trello write timed out; outcome uncertain"))
            } else {
                HttpCallResult.Error(CallErrorKind.TimeoutSent, fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out"))
            }
        } else {
            HttpCallResult.Ok(response)
        }
    }

    private fun mapError(resp: SafeHttpResponse, writeAttempt: Boolean): ConnectorOperationResult {
        // Retry-After is read in seconds and converted to milliseconds, so "3" becomes 3000; a
        // non-numeric value such as an HTTP date is ignored and the 429 branch falls back to 5000.
        val retryAfterMillis = resp.headers.entries.firstOrNull { it.key.equals("retry-after", ignoreCase = true) }?.value?.toLongOrNull()?.times(1_000)
        return when (resp.status) {
            400, 422 -> fail(CapabilityError.INVALID_INPUT, "trello rejected request")
            401 -> fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "trello credential rejected")
            403 -> fail(CapabilityError.PROVIDER_FORBIDDEN, "trello denied permission")
            404 -> fail(CapabilityError.PROVIDER_NOT_FOUND, "trello resource not found")
            409 -> fail(CapabilityError.PROVIDER_CONFLICT, "trello conflict")
            429 -> ConnectorOperationResult(
                OperationStatus.FAILED,
                error = CapabilityError.PROVIDER_RATE_LIMITED,
                message = "trello rate limited",
                retryAfterMillis = retryAfterMillis ?: 5_000,
            )
            // Server errors during a write are also treated as outcome unknown, because the change
            // may have been applied before the provider failed.
            500, 502, 503, 504 -> if (writeAttempt) {
                uncertain("trello provider unavailable during write")
            } else {
                fail(CapabilityError.PROVIDER_UNAVAILABLE, "trello unavailable (HTTP ${resp.status})")
            }
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected trello status ${resp.status}")
        }
    }

    private fun ok(context: ConnectorExecutionContext, items: List<Map<String, String>>, nextCursor: String?): ConnectorOperationResult {
        // Usage is recorded only on success, one OPERATION unit for each result page.
        context.usage.record("OPERATION", 1)
        // hasNextPage follows nextCursor, so callers see more pages exactly when a cursor is
        // returned.
        return ConnectorOperationResult(OperationStatus.SUCCEEDED, ResultPage(items, nextCursor, hasNextPage = nextCursor != null), usageUnits = 1, meterKey = "OPERATION")
    }

    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult = ConnectorOperationResult(OperationStatus.FAILED, error = error, message = message)

    private fun uncertain(message: String): ConnectorOperationResult = ConnectorOperationResult(OperationStatus.OUTCOME_UNKNOWN, error = CapabilityError.OUTCOME_UNKNOWN, message = message)

    private fun malformed(message: String): ConnectorOperationResult = fail(CapabilityError.PROVIDER_RESPONSE_INVALID, message)

    private fun resolveCommentsPageCursor(
        context: ConnectorExecutionContext,
        cursor: String?,
        cardId: String,
    ): Int? {
        // A null or blank cursor means the first page, page 0.
        if (cursor.isNullOrBlank()) return 0
        val decoded =
            PaginationCursor.decode(
                cursor = cursor,
                tenantId = context.tenantId,
                connectionId = context.connectionId,
                capabilityKey = context.capabilityKey,
            ) ?: return null
        // The decoded payload is split on "|", so "card:abc|page:2" gives two segments; a card id
        // containing "|" yields more segments and is rejected rather than misparsed.
        val segments = decoded.split("|")
        if (segments.size != TRELLO_COMMENTS_CURSOR_SEGMENTS) return null

        val cardSegment = segments[0]
        val pageSegment = segments[1]
        // The cursor is bound to the card it was issued for, so a cursor from one card's comments
        // cannot page through another card.
        if (cardSegment != "$CARD_CURSOR_PREFIX$cardId") return null

        // The page segment must parse as an Int; a missing prefix leaves text that does not parse,
        // and values below zero are rejected below.
        val page = pageSegment.removePrefix(PAGE_CURSOR_PREFIX).toIntOrNull() ?: return null
        if (page < 0) return null
        return page
    }

    private fun encodeCommentsPageCursor(
        context: ConnectorExecutionContext,
        cardId: String,
        page: Int,
    ): String =
        PaginationCursor.encode(
            tenantId = context.tenantId,
            connectionId = context.connectionId,
            capabilityKey = context.capabilityKey,
            payload = "$CARD_CURSOR_PREFIX$cardId|$PAGE_CURSOR_PREFIX$page",
        )

    private suspend fun fetchBoardLabels(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        boardId: String,
    ): LabelsResult {
        // Only ids are requested, capped at MAX_BOARD_LABELS per call.
        val path = "boards/$boardId/labels?fields=id&limit=$MAX_BOARD_LABELS"
        when (val call = call(context, request("GET", path, auth))) {
            is HttpCallResult.Error -> return LabelsResult.Error(call.result)
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) {
                    return LabelsResult.Error(mapError(call.response, writeAttempt = false))
                }
                val list =
                    parseObjectArray(call.response.body, "board labels")
                        ?: return LabelsResult.Error(malformed("board labels payload"))
                val ids = mutableSetOf<String>()
                list.forEach { node ->
                    val id = node.str("id")
                    // A blank id rejects the whole payload rather than skipping the entry, so the
                    // caller never gets a partial label set.
                    if (id.isBlank()) return LabelsResult.Error(malformed("label entry missing id"))
                    ids += id
                }
                return LabelsResult.Ok(ids)
            }
        }
    }

    /**
     * Scans the first page of a card's comment actions for a comment whose text contains the marker.
     */
    private suspend fun readCommentByMarker(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        cardId: String,
        marker: String,
    ): CommentReadResult {
        // Only page 0 is read, so a marker in an older comment beyond that page is reported as
        // NotFound.
        val path = "cards/$cardId/actions?filter=commentCard&page=0"
        when (val call = call(context, request("GET", path, auth))) {
            is HttpCallResult.Error -> return CommentReadResult.Error(call.result)
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) {
                    return CommentReadResult.Error(mapError(call.response, writeAttempt = false))
                }
                val list =
                    parseObjectArray(call.response.body, "card comments")
                        ?: return CommentReadResult.Error(malformed("comments payload"))
                val found =
                    list.firstOrNull { obj ->
                        (obj["data"] as? JsonObject).str("text").contains(marker)
                    } ?: return CommentReadResult.NotFound
                // A matching comment that cannot be turned into an item is treated as a malformed
                // response, not as absent.
                val item = commentItem(found, cardId) ?: return CommentReadResult.Error(malformed("comment entry malformed"))
                return CommentReadResult.Found(item)
            }
        }
    }

    /**
     * Scans the board's cards for one on this board whose description has a line equal to the item marker.
     */
    private suspend fun findCardByItemId(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        boardId: String,
        itemId: String,
    ): ReconcileResult {
        val path = "boards/$boardId/cards?fields=id,idBoard,idList,name,desc,closed,dateLastActivity,due,idLabels"
        when (val call = call(context, request("GET", path, auth))) {
            is HttpCallResult.Error -> return ReconcileResult.Error(call.result)
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) {
                    return ReconcileResult.Error(mapError(call.response, writeAttempt = false))
                }
                val list =
                    parseObjectArray(call.response.body, "board cards")
                        ?: return ReconcileResult.Error(malformed("board cards payload"))
                val marker = itemMarker(itemId)
                val found =
                    list.firstOrNull { card ->
                        card.str("idBoard") == boardId && card.str("desc").lineSequence().any { it.trim() == marker }
                    }
                return if (found != null) ReconcileResult.Found(found) else ReconcileResult.NotFound
            }
        }
    }

    private companion object {
        const val TRELLO_COMMENTS_CURSOR_SEGMENTS = 2
        const val MAX_BOARD_LABELS = 100
        const val CARD_CURSOR_PREFIX = "card:"
        const val PAGE_CURSOR_PREFIX = "page:"
    }

}
