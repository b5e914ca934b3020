package app.host.module.connector

import app.shared.domain.CapabilityError

class TrelloConnector : ModuleConnector {

    private suspend fun readCards(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        // Any key outside boardId and cardId is rejected rather than ignored.
        if (input.keys.any { it !in setOf("boardId", "cardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        // A present but invalid cardId fails at once; an absent one falls through to listing the
        // whole board.
        val cardId = input["cardId"]?.let { validateCardId(it) ?: return invalidId("cardId") }
        if (cardId != null) {
            return when (val call = call(context, request("GET", cardPath(cardId), auth))) {
                is HttpCallResult.Error -> call.result
                is HttpCallResult.Ok -> {
                    if (!call.response.isOk) return mapError(call.response, false)
                    val obj = parseObject(call.response.body) ?: return malformed("card response")
                    val item = cardItemStrict(obj) ?: return malformed("card payload")
                    // A single card fetched by id may belong to any board the token can reach, so
                    // its board is checked against the resolved one before it is returned; a
                    // mismatch is the caller's input error.
                    if (item["boardId"] != boardId) {
                        return fail(CapabilityError.INVALID_INPUT, "card is outside authorised board")
                    }
                    ok(context, listOf(item), null)
                }
            }
        }
        val request = request(
            "GET",
            "boards/$boardId/cards?fields=id,idBoard,idList,name,desc,closed,dateLastActivity,due,idLabels",
            auth
        )
        return when (val call = call(context, request)) {
            is HttpCallResult.Error -> call.result
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) return mapError(call.response, false)
                val cards = parseObjectArray(call.response.body, "board cards")
                    ?: return malformed("board cards payload")
                val items = ArrayList<Map<String, String>>()
                for (entry in cards) {
                    val item = cardItemStrict(entry) ?: return malformed("card entry")
                    // Board listing already filters by board, so a card from another board here
                    // means the provider response is inconsistent, not that the input is wrong.
                    if (item["boardId"] != boardId) {
                        return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "card board mismatch")
                    }
                    items.add(item)
                }
                ok(context, items, null)
            }
        }
    }

    private suspend fun createCard(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        val allowed = setOf("boardId", "listId", "name", "description", "itemId", "due", "pos")
        if (input.keys.any { it !in allowed }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.create")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val listId = validateListId(input["listId"]) ?: return invalidId("listId")
        val name = input["name"]?.takeIf { it.isNotBlank() }
            ?: return fail(CapabilityError.INVALID_INPUT, "name required")
        val itemId = input["itemId"]?.takeIf { ITEM_ID.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "itemId required")
        val due = input["due"]?.takeIf { it.isNotBlank() }
        // An unrecognised pos is dropped rather than rejected, leaving placement to the provider
        // default.
        val pos = input["pos"]?.takeIf { it == "top" || it == "bottom" || it.toDoubleOrNull() != null }
        // The itemId marker is embedded in the description so a later create with the same itemId
        // can find this card and return it instead of duplicating it.
        val description = withItemMarker(input["description"] ?: "", itemId)

        // The list must be confirmed to sit on the authorised board before anything is written,
        // otherwise a foreign listId would place the card outside it.
        val listOwnership = listBelongsToBoard(context, auth, boardId, listId)
        if (listOwnership is ValidationResult.Error) {
            return listOwnership.result
        }
        if (listOwnership == ValidationResult.Invalid) {
            return fail(CapabilityError.INVALID_INPUT, "destination list is outside authorised board")
        }

        // A card already carrying this itemId's marker is returned instead of creating a duplicate.
        when (val reconcile = findCardByItemId(context, auth, boardId, itemId)) {
            is ReconcileResult.Error -> return reconcile.result
            is ReconcileResult.Found -> return ok(
                context,
                listOf(cardItemStrict(reconcile.card)!! + mapOf("deduplicated" to "true")),
                null
            )
            // The reconcile lookup runs before the POST; if it errors, no card is created.
            ReconcileResult.NotFound -> Unit
        }

        val payload = buildJsonObject(
            "idList" to listId,
            "name" to name,
            "desc" to description,
            "due" to due,
            "pos" to pos
        )
        val request = request("POST", "cards", auth, payload)
        return when (val call = call(context, request, true)) {
            is HttpCallResult.Error -> call.result
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) return mapError(call.response, true)
                val created = parseObject(call.response.body) ?: return malformed("create card response")
                val item = cardItemStrict(created) ?: return malformed("create card payload")
                // The created card is checked against both board and list so an unexpected
                // placement is reported rather than returned as success.
                if (item["boardId"] != boardId || item["listId"] != listId) {
                    return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "created card ownership mismatch")
                }
                ok(context, listOf(item), null)
            }
        }
    }

    companion object {
        // Tray item ids: lowercase hyphenated UUIDs.
        private val ITEM_ID =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    }
}
