package app.host.module.connector

import app.shared.domain.CapabilityError

class TrelloConnector : ModuleConnector {

    private suspend fun updateCard(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        val allowed = setOf("cardId", "boardId", "name", "description", "due", "closed")
        // Unknown keys are rejected outright so that a mistyped field name is never silently
        // ignored.
        if (input.keys.any { it !in allowed }) return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.update")

        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")

        // A blank name is dropped instead of being sent, so an update can never clear the card
        // name.
        val name = input["name"]?.takeIf { it.isNotBlank() }
        val due = input["due"]
        // Only the literal strings "true" and "false" are kept; any other value such as "yes" is
        // dropped silently rather than rejected.
        val closed = input["closed"]?.takeIf { it == "true" || it == "false" }

        val body = buildJsonObject(
            Pair("name", name), 
            Pair("desc", input["description"]), 
            Pair("due", due), 
            Pair("closed", closed)
        )
        // buildJsonObject is expected to leave out null values, so "{}" means every optional field
        // was absent, blank or rejected; sending an empty PUT would change nothing.
        if (body == "{}") return fail(CapabilityError.INVALID_INPUT, "no updatable fields supplied")

        // The card must already belong to the resolved board before it may be changed.
        val preflight = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!preflight.isOk()) return mapError(preflight, false)
        val preflightRoot = parseObject(preflight.body) ?: return malformed("card preflight")
        val preflightItem = cardItemStrict(preflightRoot) ?: return malformed("card preflight payload")
        // This compares against the board resolved from the context, so a caller cannot reach a
        // card on another board just by passing its cardId.
        if (preflightItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board update denied")

        val updateRequest = request("PUT", "cards/$cardId", auth, body)
        return when (val updateCall = call(context, updateRequest, true)) {
            is HttpCallResult.Error -> updateCall.result
            is HttpCallResult.Ok -> {
                val updateResponse = updateCall.response
                if (!updateResponse.isOk()) return mapError(updateResponse, true)
                val updateRoot = parseObject(updateResponse.body) ?: return malformed("update card response")
                val item = cardItemStrict(updateRoot) ?: return malformed("update card payload")
                // The response is checked again because the PUT result is what gets returned; a
                // card reported on another board is treated as a provider fault, not as bad input.
                if (item["boardId"] != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "updated card ownership mismatch")
                ok(context, listOf(item), null)
            }
        }
    }

    private suspend fun moveCard(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        val allowed = setOf("cardId", "listId", "boardId", "pos")
        if (input.keys.any { it !in allowed }) return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.move")

        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        val listId = validateListId(input["listId"]) ?: return invalidId("listId")
        
        // An unrecognised pos is dropped rather than rejected, so the provider's default position
        // applies.
        val pos = input["pos"]?.takeIf { it == "top" || it == "bottom" || it.toDoubleOrNull() != null }

        // The card must already belong to the resolved board before it may be moved.
        val preflight = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!preflight.isOk()) return mapError(preflight, false)
        val preflightRoot = parseObject(preflight.body) ?: return malformed("card preflight")
        val preflightItem = cardItemStrict(preflightRoot) ?: return malformed("card preflight payload")
        if (preflightItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board move denied")

        // The destination list must be checked separately; the card preflight proves only where
        // the card is now, not where it is going.
        when (val belongs = listBelongsToBoard(context, auth, boardId, listId)) {
            is ValidationResult.Error -> return belongs.result
            ValidationResult.Invalid -> return fail(CapabilityError.INVALID_INPUT, "destination list is outside authorised board")
            else -> Unit
        }

        val body = buildJsonObject(Pair("idList", listId), Pair("pos", pos))
        val moveRequest = request("PUT", "cards/$cardId", auth, body)
        return when (val moveCall = call(context, moveRequest, true)) {
            is HttpCallResult.Error -> moveCall.result
            is HttpCallResult.Ok -> {
                val moveResponse = moveCall.response
                if (!moveResponse.isOk()) return mapError(moveResponse, true)
                val moveRoot = parseObject(moveResponse.body) ?: return malformed("move card response")
                val item = cardItemStrict(moveRoot) ?: return malformed("move card payload")
                // Both board and list must match, since a response showing the old list means the
                // move did not take effect.
                if (item["boardId"] != boardId || item["listId"] != listId) {
                    return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "moved card ownership mismatch")
                }
                ok(context, listOf(item), null)
            }
        }
    }

}
