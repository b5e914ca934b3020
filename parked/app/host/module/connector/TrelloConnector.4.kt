package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class TrelloConnector : ModuleConnector {

    private suspend fun readLabels(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Unknown keys are rejected instead of ignored, so a misspelt parameter fails loudly
        // instead of running with defaults.
        if (input.keys.any { it !in setOf("boardId", "limit") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for labels.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        // A missing or non-numeric limit falls back to 25, and any value is clamped to 1..100, so
        // "0" becomes 1 and "500" becomes 100.
        val limit = (input["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val req = request(
            "GET",
            "boards/$boardId/labels?fields=id,name,color&limit=$limit",
            auth,
        )
        val resp = when (val result = call(context, req)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!resp.isOk) return mapError(resp, false)
        val arr = parseObjectArray(resp.body, "board labels") ?: return malformed("board labels payload")
        val items = arr.map { obj ->
            val id = obj.str("id")
            // One blank id fails the whole read. The non-local return leaves readLabels from
            // inside the map lambda, so no partial list is returned.
            if (id.isBlank()) return malformed("label entry missing id")
            // Empty name or color fields are dropped from the entry instead of being sent as empty
            // strings; id is never dropped because it was checked above.
            mapOf("id" to id, "name" to obj.str("name"), "color" to obj.str("color"))
                .filterValues { it.isNotEmpty() }
        }
        return ok(context, items, null)
    }

    private suspend fun assignLabel(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("cardId", "labelId", "boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for labels.assign")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        val labelId = validateLabelId(input["labelId"]) ?: return invalidId("labelId")
        // Preflight: the card and the label must both belong to the resolved board.
        val respOrError = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!respOrError.isOk) return mapError(respOrError, false)
        val cardObj = parseObject(respOrError.body) ?: return malformed("card preflight")
        val cardItem = cardItemStrict(cardObj) ?: return malformed("card preflight payload")
        // Both ids already passed their own validators; this check ties the card to the board the
        // caller resolved, so a valid card on another board is refused before any write is sent.
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board label assignment denied")
        val labels = fetchBoardLabels(context, auth, boardId)
        if (labels is LabelsResult.Error) return labels.result
        // A label that exists on Trello but sits on a different board is refused here, before the
        // POST, so labels never cross boards through this path.
        if (labelId !in (labels as LabelsResult.Ok).labelIds) return fail(CapabilityError.INVALID_INPUT, "label does not belong to authorised board")
        val req = request("POST", "cards/$cardId/idLabels?value=${urlEncode(labelId)}", auth)
        // The third argument is true only on this write call and on its mapError below; the read
        // paths leave it false.
        val resp = when (val result = call(context, req, true)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!resp.isOk) return mapError(resp, true)
        val updatedObj = parseObject(resp.body) ?: return malformed("assign label response")
        val updated = cardItemStrict(updatedObj) ?: return malformed("assign label payload")
        // The response is checked against the board again because the write has already happened;
        // a mismatch at this point is reported as an invalid provider response, not as bad input.
        if (updated["boardId"] != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "label assignment board mismatch")
        return ok(context, listOf(updated), null)
    }

    private suspend fun readChecklists(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("cardId", "boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for checklists.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        // Preflight: the card must belong to the resolved board.
        val respOrError = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!respOrError.isOk) return mapError(respOrError, false)
        val cardObj = parseObject(respOrError.body) ?: return malformed("card preflight")
        val cardItem = cardItemStrict(cardObj) ?: return malformed("card preflight payload")
        // Same board ownership check as for label assignment, made before any checklist data is
        // fetched.
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board checklist read denied")
        val req = request("GET", "cards/$cardId/checklists?checkItems=all&fields=id,name", auth)
        val resp = when (val result = call(context, req)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!resp.isOk) return mapError(resp, false)
        val checklists = parseObjectArray(resp.body, "card checklists") ?: return malformed("checklists payload")
        val items = checklists.flatMap { checklist ->
            val checklistId = checklist.str("id")
            // As in the labels read, any malformed checklist or item aborts the whole result
            // instead of skipping that entry.
            if (checklistId.isBlank()) return malformed("checklist missing id")
            val nested = checklist["checkItems"] as? JsonArray ?: return malformed("checklist missing checkItems")
            nested.map { item ->
                val obj = item as? JsonObject ?: return malformed("checklist item is not an object")
                val id = obj.str("id")
                if (id.isBlank()) return malformed("checklist item missing id")
                mapOf(
                    "id" to id,
                    "cardId" to cardId,
                    "checklistId" to checklistId,
                    "checklistName" to checklist.str("name"),
                    "text" to obj.str("name"),
                    "state" to obj.str("state"),
                    "time" to (cardItem["version"] ?: ""),
                ).filterValues { it.isNotEmpty() }
            }
        }
        return ok(context, items, null)
    }
}
