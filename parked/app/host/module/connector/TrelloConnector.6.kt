package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class TrelloConnector : ModuleConnector {
    private enum class CallErrorKind { DeadlineExceeded, TimeoutSent }

    private suspend fun createComment(context: ConnectorExecutionContext, auth: TrelloAuth, input: Map<String, String>): ConnectorOperationResult {
        // Any key outside these four rejects the whole request instead of being ignored.
        if (input.keys.any { it !in setOf("cardId", "boardId", "text", "publicationKey") }) return fail(CapabilityError.INVALID_INPUT, "unsupported input for comments.create")
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        val text = input["text"]?.takeIf { it.isNotBlank() } ?: return fail(CapabilityError.INVALID_INPUT, "text required")
        // A null here means the card fetch never got a response, so it is reported as a provider
        // timeout.
        val card = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!card.isOk()) return mapError(card, false)
        val cardObj = parseObject(card.body) ?: return malformed("card preflight")
        val cardItem = cardItemStrict(cardObj) ?: return malformed("card preflight payload")
        // The card is fetched first so a comment is posted only when the card's board matches the
        // requested board.
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board comment create denied")
        // The marker makes the write idempotent: an existing comment carrying it is returned instead of posting again.
        val marker = publicationMarker(context, cardId, input["publicationKey"], text)
        when (val existing = readCommentByMarker(context, auth, cardId, marker)) {
            is CommentReadResult.Found -> return ok(context, listOf(existing.comment + mapOf("deduplicated" to "true")), null)
            is CommentReadResult.Error -> return existing.result
            CommentReadResult.NotFound -> Unit
        }
        // The marker is the first line of the posted text, which is what lets readCommentByMarker
        // find this comment on a later retry.
        val req = request("POST", "cards/$cardId/actions/comments?text=${urlEncode("$marker\n$text")}", auth)
        val resp = call(context, req, isWrite = true)
        return when (resp) {
            is HttpCallResult.Error -> when (resp.kind) {
                // A timeout after sending means the POST may have landed; reading back by marker
                // tells a posted comment from a lost one, and only a miss is reported as
                // uncertain.
                CallErrorKind.TimeoutSent -> {
                    when (val readback = readCommentByMarker(context, auth, cardId, marker)) {
                        is CommentReadResult.Found -> ok(context, listOf(readback.comment + mapOf("recoveredAfterTimeout" to "true")), null)
                        else -> uncertain("trello comment create outcome uncertain")
                    }
                }

                // The deadline ran out before the request went out, so nothing was written and the
                // call's own error is returned without a readback.
                CallErrorKind.DeadlineExceeded -> resp.result
            }

            is HttpCallResult.Ok -> {
                if (!resp.response.isOk()) return mapError(resp.response, true)
                val action = parseObject(resp.response.body) ?: return malformed("create comment response")
                val item = commentItem(action, cardId) ?: return malformed("create comment payload")
                ok(context, listOf(item), null)
            }
        }
    }

    /**
     * Every call error collapses to null, so callers cannot tell a timeout from other transport
     * failures.
     */
    private suspend fun fetchCard(context: ConnectorExecutionContext, auth: TrelloAuth, cardId: String): SafeHttpResponse? = when (val call = call(context, request("GET", cardPath(cardId), auth))) {
        is HttpCallResult.Ok -> call.response
        is HttpCallResult.Error -> null
    }

    private fun cardPath(cardId: String): String = "cards/$cardId?fields=id,idBoard,idList,name,desc,closed,dateLastActivity,due,idLabels"

    private suspend fun listBelongsToBoard(context: ConnectorExecutionContext, auth: TrelloAuth, boardId: String, listId: String): ValidationResult {
        val resp = when (val call = call(context, request("GET", "boards/$boardId/lists?filter=all&fields=id,idBoard", auth))) {
            is HttpCallResult.Ok -> call.response
            is HttpCallResult.Error -> return ValidationResult.Error(call.result)
        }
        if (!resp.isOk()) return ValidationResult.Error(mapError(resp, false))
        val items = parseObjectArray(resp.body, "board lists") ?: return ValidationResult.Error(malformed("board lists payload"))
        items.forEach { item ->
            val id = item.str("id")
            val owner = item.str("idBoard")
            // One entry lacking id or idBoard fails the whole check as malformed rather than being
            // skipped.
            if (id.isBlank() || owner.isBlank()) return ValidationResult.Error(malformed("list ownership entry missing id/idBoard"))
            // The first entry whose id matches decides the result; a list absent from the board's
            // lists is Invalid.
            if (id == listId) return if (owner == boardId) ValidationResult.Valid else ValidationResult.Invalid
        }
        return ValidationResult.Invalid
    }

    private suspend fun validateChecklistOwnership(context: ConnectorExecutionContext, auth: TrelloAuth, boardId: String, checklistId: String, itemId: String): ValidationResult {
        val resp = when (val call = call(context, request("GET", "checklists/$checklistId?checkItems=all&fields=id,idCard", auth))) {
            is HttpCallResult.Ok -> call.response
            is HttpCallResult.Error -> return ValidationResult.Error(call.result)
        }
        if (!resp.isOk()) return ValidationResult.Error(mapError(resp, false))
        val obj = parseObject(resp.body) ?: return ValidationResult.Error(malformed("checklist ownership response"))
        // A checklist whose idCard is not a well-formed card id counts as not owned, not as a
        // malformed reply.
        val cardId = obj.str("idCard").takeIf { CARD_ID.matches(it) } ?: return ValidationResult.Invalid
        val items = obj["checkItems"] as? JsonArray ?: return ValidationResult.Error(malformed("checklist missing checkItems"))
        if (items.none { (it as? JsonObject)?.str("id") == itemId }) return ValidationResult.Invalid
        // Ownership is decided through the checklist's card, because the check compares the card's
        // idBoard with the board.
        val card = fetchCard(context, auth, cardId) ?: return ValidationResult.Error(fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out"))
        if (!card.isOk()) return ValidationResult.Error(mapError(card, false))
        val cardObj = parseObject(card.body) ?: return ValidationResult.Error(malformed("card ownership response"))
        return if (cardObj.str("idBoard") == boardId) ValidationResult.Valid else ValidationResult.Invalid
    }
}
