package app.host.module.connector

import app.shared.domain.CapabilityError

class TrelloConnector : ModuleConnector {

    private suspend fun updateChecklistItem(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Unknown keys are rejected outright instead of ignored, so a misspelled field fails
        // instead of silently doing nothing.
        if (input.keys.any { it !in setOf("checklistId", "itemId", "state", "text", "boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for checklists.update")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val checklistId = validateChecklistId(input["checklistId"]) ?: return invalidId("checklistId")
        val itemId = validateCheckItemId(input["itemId"]) ?: return invalidId("itemId")
        // Any state other than "complete" or "incomplete" is dropped to null, so a bad state with
        // valid text still updates only the text.
        val state = input["state"]?.takeIf { it == "complete" || it == "incomplete" }
        val text = input["text"]?.takeIf { it.isNotBlank() }
        if (state == null && text == null) return fail(CapabilityError.INVALID_INPUT, "state or text required")

        // Ownership is checked before the write so a checklist or item id from another board
        // cannot be updated through this board.
        when (val validation = validateChecklistOwnership(context, auth, boardId, checklistId, itemId)) {
            is ValidationResult.Error -> return validation.result
            ValidationResult.Invalid -> return fail(CapabilityError.INVALID_INPUT, "checklist/item ownership invalid for board")
            ValidationResult.Valid -> Unit
        }

        val body = buildJsonObject(
            "state" to state,
            "name" to text,
        )
        val response = call(
            context,
            request("PUT", "checklists/$checklistId/checkItems/$itemId", auth, body),
            isWrite = true,
        )
        val value = when (response) {
            is HttpCallResult.Ok -> response.response
            is HttpCallResult.Error -> return response.result
        }
        if (!value.isOk()) return mapError(value, isWrite = true)
        val item = parseObject(value.body) ?: return malformed("checklist update response")
        val returnedId = item.str("id")
        // The provider must echo the item it was asked to update; any other id is treated as an
        // invalid response rather than passed back to the caller.
        if (returnedId != itemId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "updated checklist item id mismatch")
        return ok(
            context,
            listOf(
                mapOf(
                    "id" to returnedId,
                    "checklistId" to checklistId,
                    "text" to item.str("name"),
                    "state" to item.str("state"),
                ).filterValues { it.isNotEmpty() },
            ),
            null,
        )
    }

    private suspend fun readComments(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("cardId", "boardId", "cursor") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for comments.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        // The cursor is resolved against cardId, so a cursor issued for one card cannot page
        // another.
        val page = resolveCommentsPageCursor(context, input["cursor"], cardId) ?: return invalidCursor()
        // Confirm the card belongs to the resolved board before reading its comments.
        val card = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!card.isOk()) return mapError(card, isWrite = false)
        val cardJson = parseObject(card.body) ?: return malformed("card preflight")
        val cardRef = cardItemStrict(cardJson) ?: return malformed("card preflight payload")
        if (cardRef["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board comment read denied")

        val query = "cards/$cardId/actions?filter=commentCard&page=$page"
        val response = call(context, request("GET", query, auth))
        val value = when (response) {
            is HttpCallResult.Ok -> response.response
            is HttpCallResult.Error -> return response.result
        }
        if (!value.isOk()) return mapError(value, isWrite = false)
        val actions = parseObjectArray(value.body, "card comments") ?: return malformed("comments payload")

        val comments = buildList(actions.size) {
            actions.forEach { action ->
                val item = commentItem(action, cardId) ?: return malformed("comment entry malformed")
                add(item)
            }
        }
        // An empty page ends paging with a null cursor; a full page always offers page + 1, so the
        // final page is only found by fetching an empty one.
        val nextCursor = if (comments.isNotEmpty()) {
            encodeCommentsPageCursor(context, cardId, page + 1)
        } else null
        return ok(context, comments, nextCursor)
    }
}
