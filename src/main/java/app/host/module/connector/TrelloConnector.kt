/*
 * Bridges a host capability contract to Trello's REST API, exposing twelve read and write
 * operations that are confined to one board. execute checks the capability key, builds an API key
 * and token from the stored credential, then hands off to one handler per capability. Each handler
 * rejects unexpected input keys and resolves the board from the connection's bound provider
 * identity. Most card-level handlers also fetch the card first to confirm it sits on that board.
 * All HTTP traffic passes through request and call, which add headers and enforce the context
 * deadline, and mapError translates every response that is not isOk. Writes embed markers in
 * descriptions or comment text, so a repeated or timed-out create can find its earlier result
 * instead of writing twice.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Trello REST bridge connector. Maps the `trello` capability contract
 * to allowlisted Trello API reads and writes.
 */
class TrelloConnector : ModuleConnector {

    override val moduleKey: String = MODULE_KEY

    /**
     * Lenient parser that ignores unknown keys. parse uses it for every provider body and for JSON
     * credential blobs, so extra fields in Trello responses never cause a parse failure.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The capability key is checked before the credential is read, so an unknown key fails with
     * CAPABILITY_NOT_FOUND even when no credential is configured. A missing or unusable key or
     * token is reported as PROVIDER_AUTH_EXPIRED, whatever the underlying reason.
     */
    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
        val auth = resolveAuth(context.credential.resolve())
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "trello credential missing api key/token")
        // There is one branch for each key in CAPABILITIES. The else branch is reached only if a
        // key is added to CAPABILITIES without a matching handler here.
        return when (context.capabilityKey) {
            CAP_BOARDS_READ -> readBoards(context, auth, input)
            CAP_LISTS_READ -> readLists(context, auth, input)
            CAP_CARDS_READ -> readCards(context, auth, input)
            CAP_CARDS_CREATE -> createCard(context, auth, input)
            CAP_CARDS_UPDATE -> updateCard(context, auth, input)
            CAP_CARDS_MOVE -> moveCard(context, auth, input)
            CAP_LABELS_READ -> readLabels(context, auth, input)
            CAP_LABELS_ASSIGN -> assignLabel(context, auth, input)
            CAP_CHECKLISTS_READ -> readChecklists(context, auth, input)
            CAP_CHECKLISTS_UPDATE -> updateChecklistItem(context, auth, input)
            CAP_COMMENTS_READ -> readComments(context, auth, input)
            CAP_COMMENTS_CREATE -> createComment(context, auth, input)
            else -> fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
    }

    /**
     * Returns the single bound board as a one-item page with no cursor. The board is never listed
     * or searched.
     */
    private suspend fun readBoards(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Only boardId is accepted. Any other key fails before a network call is made.
        if (input.keys.any { it !in setOf("boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for boards.read")
        }
        val requested = input["boardId"]
        // With a bound board "aaa…a" (24 hex chars), an absent boardId resolves to the binding. A
        // supplied "bbb…b" disagrees with the binding and yields null.
        val boardId = resolveBoardId(context, requested, allowMissing = true)
        // A null result with a supplied id means that id was malformed or foreign. A null result
        // with no supplied id means the connection itself has no valid board binding.
        if (boardId == null && requested != null) return invalidId("boardId")
        if (boardId == null) return fail(CapabilityError.INVALID_INPUT, "board scope is not bound")

        // The field list limits the payload to what boardItem maps. dateLastActivity becomes
        // updatedAt.
        val request = request(
            method = "GET",
            path = "boards/$boardId?fields=id,name,shortLink,url,closed,dateLastActivity",
            auth = auth,
        )
        // An Error already carries a finished ConnectorOperationResult, such as a deadline or
        // timeout failure, and it is returned unchanged.
        val response = when (val result = call(context, request)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        // Reads pass writeAttempt = false, so a 5xx becomes PROVIDER_UNAVAILABLE rather than an
        // uncertain outcome.
        if (!response.isOk) return mapError(response, writeAttempt = false)
        val board = parseObject(response.body) ?: return malformed("board response")
        // boardItem returns null when the returned id is not 24 hex characters.
        val item = boardItem(board) ?: return malformed("board payload missing required fields")
        return ok(context, listOf(item), nextCursor = null)
    }

    /**
     * Lists every list on the bound board, including closed ones (filter=all), without nested
     * cards (cards=none).
     */
    private suspend fun readLists(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for lists.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val request = request(
            method = "GET",
            path = "boards/$boardId/lists?cards=none&filter=all&fields=id,name,closed,pos,idBoard",
            auth = auth,
        )
        val response = when (val result = call(context, request)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!response.isOk) return mapError(response, writeAttempt = false)
        // parseObjectArray yields null if the body is not an array or if any element is not an
        // object, so the whole read fails in those cases.
        val rows = parseObjectArray(response.body, "board lists") ?: return malformed("board lists payload")
        val items = mutableListOf<Map<String, String>>()
        for (row in rows) {
            val id = row.str("id")
            val ownerBoard = row.str("idBoard")
            // One bad row aborts the entire read; it is not skipped. A list that reports a
            // different idBoard is treated as a provider fault, because the query was scoped to
            // boardId.
            if (id.isBlank() || ownerBoard.isBlank()) return malformed("list entry missing id/idBoard")
            if (ownerBoard != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "list ownership mismatch")
            // filterValues removes empty fields. For example, a list with no pos comes back
            // without a "pos" key rather than with "pos" set to "".
            items += mapOf(
                "id" to id,
                "boardId" to ownerBoard,
                "name" to row.str("name"),
                "closed" to row.str("closed"),
                "pos" to row.str("pos"),
            ).filterValues { it.isNotEmpty() }
        }
        return ok(context, items, nextCursor = null)
    }

    companion object {
        const val MODULE_KEY = "trello"
        const val TRUSTED_BASE_KEY = "trello"
        const val CAP_BOARDS_READ = "trello.boards.read"
        const val CAP_LISTS_READ = "trello.lists.read"
        const val CAP_CARDS_READ = "trello.cards.read"
        const val CAP_CARDS_CREATE = "trello.cards.create"
        const val CAP_CARDS_UPDATE = "trello.cards.update"
        const val CAP_CARDS_MOVE = "trello.cards.move"
        const val CAP_LABELS_READ = "trello.labels.read"
        const val CAP_LABELS_ASSIGN = "trello.labels.assign"
        const val CAP_CHECKLISTS_READ = "trello.checklists.read"
        const val CAP_CHECKLISTS_UPDATE = "trello.checklists.update"
        const val CAP_COMMENTS_READ = "trello.comments.read"
        const val CAP_COMMENTS_CREATE = "trello.comments.create"

        // (capability key, description, is write)
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_BOARDS_READ, "Read boards", false),
            Triple(CAP_LISTS_READ, "Read lists", false),
            Triple(CAP_CARDS_READ, "Read cards", false),
            Triple(CAP_CARDS_CREATE, "Create cards", true),
            Triple(CAP_CARDS_UPDATE, "Update cards", true),
            Triple(CAP_CARDS_MOVE, "Move cards", true),
            Triple(CAP_LABELS_READ, "Read labels", false),
            Triple(CAP_LABELS_ASSIGN, "Assign labels", true),
            Triple(CAP_CHECKLISTS_READ, "Read checklists", false),
            Triple(CAP_CHECKLISTS_UPDATE, "Update checklist items", true),
            Triple(CAP_COMMENTS_READ, "Read comments", false),
            Triple(CAP_COMMENTS_CREATE, "Create comments", true),
        )

        /**
         * Derived from CAPABILITIES, so the gate in execute and the advertised capability list
         * cannot drift apart.
         */
        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()

        /**
         * Trello object ids are checked as exactly 24 hex characters. The same shape is used for
         * boards, cards, lists, labels, checklists and check items.
         */
        private val BOARD_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CARD_ID = Regex("^[0-9a-fA-F]{24}$")
        private val LIST_ID = Regex("^[0-9a-fA-F]{24}$")
        private val LABEL_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CHECKLIST_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CHECK_ITEM_ID = Regex("^[0-9a-fA-F]{24}$")
        /**
         * This is the caller-chosen external item id. It has 1 to 128 characters drawn from
         * letters, digits and ._:/#-, for example "ext:42/a#b". createCard writes it into the card
         * description as a marker line.
         */
        private val ITEM_ID = Regex("^[A-Za-z0-9._:/#-]{1,128}$")

        private const val ITEM_MARKER_PREFIX = "ITEM_ID:"
        private const val PUBLICATION_MARKER_PREFIX = "COLTER_PUBLISH:"
        private const val DEFAULT_LIMIT = 25
        private const val MAX_LIMIT = 100

        /**
         * A decoded comments cursor must split on '|' into exactly these two segments, for example
         * "card:<cardId>|page:3".
         */
        const val TRELLO_COMMENTS_CURSOR_SEGMENTS = 2
        /**
         * Caps the label lookup that assignLabel uses to check that a label belongs to the board.
         */
        const val MAX_BOARD_LABELS = 100
        const val CARD_CURSOR_PREFIX = "card:"
        const val PAGE_CURSOR_PREFIX = "page:"
    }

    /**
     * Works in two modes. With cardId it fetches that one card; without it, it lists every card on
     * the board in a single request. Neither mode paginates.
     */
    private suspend fun readCards(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("boardId", "cardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        // A supplied but malformed cardId fails. An absent one leaves cardId null, which selects
        // the board listing.
        val cardId = input["cardId"]?.let { validateCardId(it) ?: return invalidId("cardId") }
        if (cardId != null) {
            return when (val call = call(context, request("GET", cardPath(cardId), auth))) {
                is HttpCallResult.Error -> call.result
                is HttpCallResult.Ok -> {
                    if (!call.response.isOk) return mapError(call.response, false)
                    val obj = parseObject(call.response.body) ?: return malformed("card response")
                    val item = cardItemStrict(obj) ?: return malformed("card payload")
                    // A card on another board is reported as INVALID_INPUT, because the caller
                    // named that card.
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
                    // Here a mismatch is a provider fault rather than bad input, since the request
                    // was scoped to the board.
                    if (item["boardId"] != boardId) {
                        return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "card board mismatch")
                    }
                    items.add(item)
                }
                ok(context, items, null)
            }
        }
    }

    /**
     * The steps run in order: validate input, confirm the destination list is on the board, look
     * for an existing card with the same itemId marker, and only then POST. Each check happens
     * before anything is written.
     */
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
        // itemId is required because it is the idempotency key written into the description and
        // searched for by findCardByItemId.
        val itemId = input["itemId"]?.takeIf { ITEM_ID.matches(it) }
            ?: return fail(CapabilityError.INVALID_INPUT, "itemId required")
        val due = input["due"]?.takeIf { it.isNotBlank() }
        // pos accepts "top", "bottom" or any number such as "1.5". Any other value becomes null
        // and is left out of the payload rather than rejected.
        val pos = input["pos"]?.takeIf { it == "top" || it == "bottom" || it.toDoubleOrNull() != null }
        // A description of "notes" with itemId "X-1" becomes "notes\nITEM_ID:X-1". A missing
        // description becomes just the marker line.
        val description = withItemMarker(input["description"] ?: "", itemId)

        // This check runs before the reconcile scan and the POST, so no write can land in a list
        // from another board.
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
            ReconcileResult.NotFound -> Unit
        }

        // Null values such as an absent due or pos are dropped by buildJsonObject, so those keys
        // are not sent at all.
        val payload = buildJsonObject(
            "idList" to listId,
            "name" to name,
            "desc" to description,
            "due" to due,
            "pos" to pos
        )
        val request = request("POST", "cards", auth, payload)
        // writeAttempt = true turns a timeout or 5xx into OUTCOME_UNKNOWN, because the card may
        // have been created anyway.
        return when (val call = call(context, request, true)) {
            is HttpCallResult.Error -> call.result
            is HttpCallResult.Ok -> {
                if (!call.response.isOk) return mapError(call.response, true)
                val created = parseObject(call.response.body) ?: return malformed("create card response")
                val item = cardItemStrict(created) ?: return malformed("create card payload")
                // Confirms that Trello placed the new card on the requested board and list.
                if (item["boardId"] != boardId || item["listId"] != listId) {
                    return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "created card ownership mismatch")
                }
                ok(context, listOf(item), null)
            }
        }
    }

    /**
     * Changes a card's name, description, due date or closed flag after confirming that the card
     * is on the bound board. The PUT carries only the fields that were supplied.
     */
    private suspend fun updateCard(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>
    ): ConnectorOperationResult {
        val allowed = setOf("cardId", "boardId", "name", "description", "due", "closed")
        if (input.keys.any { it !in allowed }) return fail(CapabilityError.INVALID_INPUT, "unsupported input for cards.update")

        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")

        // A blank name is dropped. description and due are passed through unfiltered, so an empty
        // string is still sent as that field's value.
        val name = input["name"]?.takeIf { it.isNotBlank() }
        val due = input["due"]
        // Only the literal strings "true" or "false" are forwarded. Any other value is treated as
        // absent.
        val closed = input["closed"]?.takeIf { it == "true" || it == "false" }

        val body = buildJsonObject(
            Pair("name", name), 
            Pair("desc", input["description"]), 
            Pair("due", due), 
            Pair("closed", closed)
        )
        // buildJsonObject returns "{}" only when every field is null, for example when the input
        // holds just cardId and boardId.
        if (body == "{}") return fail(CapabilityError.INVALID_INPUT, "no updatable fields supplied")

        // The card must already belong to the resolved board before it may be changed.
        val preflight = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        // The preflight is a read, so its 5xx errors map to PROVIDER_UNAVAILABLE and not to an
        // uncertain outcome.
        if (!preflight.isOk) return mapError(preflight, false)
        val preflightRoot = parseObject(preflight.body) ?: return malformed("card preflight")
        val preflightItem = cardItemStrict(preflightRoot) ?: return malformed("card preflight payload")
        if (preflightItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board update denied")

        val updateRequest = request("PUT", "cards/$cardId", auth, body)
        return when (val updateCall = call(context, updateRequest, true)) {
            is HttpCallResult.Error -> updateCall.result
            is HttpCallResult.Ok -> {
                val updateResponse = updateCall.response
                if (!updateResponse.isOk) return mapError(updateResponse, true)
                val updateRoot = parseObject(updateResponse.body) ?: return malformed("update card response")
                val item = cardItemStrict(updateRoot) ?: return malformed("update card payload")
                // The card returned after the update must still report the bound board.
                if (item["boardId"] != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "updated card ownership mismatch")
                ok(context, listOf(item), null)
            }
        }
    }

    /**
     * Moves a card to another list on the same board, optionally setting its position. The card's
     * board and the target list's board are both verified before the PUT.
     */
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
        
        val pos = input["pos"]?.takeIf { it == "top" || it == "bottom" || it.toDoubleOrNull() != null }

        // The card must already belong to the resolved board before it may be moved.
        val preflight = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!preflight.isOk) return mapError(preflight, false)
        val preflightRoot = parseObject(preflight.body) ?: return malformed("card preflight")
        val preflightItem = cardItemStrict(preflightRoot) ?: return malformed("card preflight payload")
        if (preflightItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board move denied")

        // Valid falls through to the else branch. Error and Invalid stop the move before anything
        // is written.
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
                if (!moveResponse.isOk) return mapError(moveResponse, true)
                val moveRoot = parseObject(moveResponse.body) ?: return malformed("move card response")
                val item = cardItemStrict(moveRoot) ?: return malformed("move card payload")
                // Both the board and the new listId are checked, so a reply that shows the card in
                // a different list is rejected.
                if (item["boardId"] != boardId || item["listId"] != listId) {
                    return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "moved card ownership mismatch")
                }
                ok(context, listOf(item), null)
            }
        }
    }

    /**
     * Returns the board's labels with id, name and color. Labels without a name or color omit
     * those keys.
     */
    private suspend fun readLabels(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("boardId", "limit") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for labels.read")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        // The limit is clamped to the range 1 to 100. For example, "500" becomes 100, "0" becomes
        // 1, and a missing value or "abc" becomes 25.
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
            // map is inline, so this return exits readLabels and fails the whole read.
            if (id.isBlank()) return malformed("label entry missing id")
            mapOf("id" to id, "name" to obj.str("name"), "color" to obj.str("color"))
                .filterValues { it.isNotEmpty() }
        }
        return ok(context, items, null)
    }

    /**
     * Adds one existing board label to a card. Three checks run first: the card must be on the
     * bound board, the label must be on the bound board, and the ids must be well formed.
     */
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
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board label assignment denied")
        // fetchBoardLabels reads up to MAX_BOARD_LABELS label ids, so a label beyond that many is
        // not found and is rejected.
        val labels = fetchBoardLabels(context, auth, boardId)
        if (labels is LabelsResult.Error) return labels.result
        // The cast holds because the Error case has already returned on the line above.
        if (labelId !in (labels as LabelsResult.Ok).labelIds) return fail(CapabilityError.INVALID_INPUT, "label does not belong to authorised board")
        val req = request("POST", "cards/$cardId/idLabels?value=${urlEncode(labelId)}", auth)
        val resp = when (val result = call(context, req, true)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!resp.isOk) return mapError(resp, true)
        val updatedObj = parseObject(resp.body) ?: return malformed("assign label response")
        val updated = cardItemStrict(updatedObj) ?: return malformed("assign label payload")
        // The card returned by the POST must still report the bound board.
        if (updated["boardId"] != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "label assignment board mismatch")
        return ok(context, listOf(updated), null)
    }

    /**
     * Reads every checklist on a card and returns one row per check item, across all of the card's
     * checklists.
     */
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
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board checklist read denied")
        val req = request("GET", "cards/$cardId/checklists?checkItems=all&fields=id,name", auth)
        val resp = when (val result = call(context, req)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        if (!resp.isOk) return mapError(resp, false)
        val checklists = parseObjectArray(resp.body, "card checklists") ?: return malformed("checklists payload")
        // The checklists are flattened. For example, two checklists with 3 and 2 items give 5
        // rows, each tagged with its checklistId and checklistName.
        val items = checklists.flatMap { checklist ->
            val checklistId = checklist.str("id")
            if (checklistId.isBlank()) return malformed("checklist missing id")
            // A checklist without a checkItems array, or any item that is not an object, fails the
            // whole read.
            val nested = checklist["checkItems"] as? JsonArray ?: return malformed("checklist missing checkItems")
            nested.map { item ->
                val obj = item as? JsonObject ?: return malformed("checklist item is not an object")
                val id = obj.str("id")
                if (id.isBlank()) return malformed("checklist item missing id")
                // "time" is the card's dateLastActivity taken from the preflight. It is not a
                // per-item timestamp.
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

    /**
     * Sets the state or text of one check item once ownership has been traced from the item
     * through its checklist and card to the bound board.
     */
    private suspend fun updateChecklistItem(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("checklistId", "itemId", "state", "text", "boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for checklists.update")
        }
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val checklistId = validateChecklistId(input["checklistId"]) ?: return invalidId("checklistId")
        val itemId = validateCheckItemId(input["itemId"]) ?: return invalidId("itemId")
        // Only "complete" or "incomplete" are accepted for state. Any other value counts as
        // absent, and if state and text are both absent the call fails.
        val state = input["state"]?.takeIf { it == "complete" || it == "incomplete" }
        val text = input["text"]?.takeIf { it.isNotBlank() }
        if (state == null && text == null) return fail(CapabilityError.INVALID_INPUT, "state or text required")

        // validateChecklistOwnership needs up to two reads, one for the checklist and one for its
        // card, before the write.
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
            writeAttempt = true,
        )
        val value = when (response) {
            is HttpCallResult.Ok -> response.response
            is HttpCallResult.Error -> return response.result
        }
        if (!value.isOk) return mapError(value, writeAttempt = true)
        val item = parseObject(value.body) ?: return malformed("checklist update response")
        val returnedId = item.str("id")
        // The reply must echo the same check item id. If it does not, it is treated as a provider
        // fault.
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

    /**
     * Pages through a card's comment actions using a signed cursor that is bound to this tenant,
     * connection, capability and card.
     */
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
        // A null or blank cursor starts at page 0. A cursor that fails to decode or names another
        // card yields null and an INVALID_INPUT error.
        val page = resolveCommentsPageCursor(context, input["cursor"], cardId) ?: return invalidCursor()
        // Confirm the card belongs to the resolved board before reading its comments.
        val card = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!card.isOk) return mapError(card, writeAttempt = false)
        val cardJson = parseObject(card.body) ?: return malformed("card preflight")
        val cardRef = cardItemStrict(cardJson) ?: return malformed("card preflight payload")
        if (cardRef["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board comment read denied")

        // Page numbers start at 0 and are passed straight to Trello's page parameter.
        val query = "cards/$cardId/actions?filter=commentCard&page=$page"
        val response = call(context, request("GET", query, auth))
        val value = when (response) {
            is HttpCallResult.Ok -> response.response
            is HttpCallResult.Error -> return response.result
        }
        if (!value.isOk) return mapError(value, writeAttempt = false)
        val actions = parseObjectArray(value.body, "card comments") ?: return malformed("comments payload")

        // A single malformed action aborts the whole page.
        val comments = buildList(actions.size) {
            actions.forEach { action ->
                val item = commentItem(action, cardId) ?: return malformed("comment entry malformed")
                add(item)
            }
        }
        // A cursor is issued whenever the page held comments, so the end is only detected when a
        // later page comes back empty. For example, page 2 with 5 comments produces a cursor for
        // page 3.
        val nextCursor = if (comments.isNotEmpty()) {
            encodeCommentsPageCursor(context, cardId, page + 1)
        } else null
        return ok(context, comments, nextCursor)
    }

    /**
     * DeadlineExceeded means no request was sent. TimeoutSent means the request went out but no
     * reply arrived. createComment attempts recovery only for the second case.
     */
    private enum class CallErrorKind { DeadlineExceeded, TimeoutSent }

    /**
     * Posts a comment on a bound-board card. A marker line is written into the text, and it is
     * checked both before posting and after a timeout, so a retry does not post twice.
     */
    private suspend fun createComment(context: ConnectorExecutionContext, auth: TrelloAuth, input: Map<String, String>): ConnectorOperationResult {
        if (input.keys.any { it !in setOf("cardId", "boardId", "text", "publicationKey") }) return fail(CapabilityError.INVALID_INPUT, "unsupported input for comments.create")
        val boardId = resolveBoardId(context, input["boardId"]) ?: return invalidId("boardId")
        val cardId = validateCardId(input["cardId"]) ?: return invalidId("cardId")
        val text = input["text"]?.takeIf { it.isNotBlank() } ?: return fail(CapabilityError.INVALID_INPUT, "text required")
        val card = fetchCard(context, auth, cardId) ?: return fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out")
        if (!card.isOk) return mapError(card, false)
        val cardObj = parseObject(card.body) ?: return malformed("card preflight")
        val cardItem = cardItemStrict(cardObj) ?: return malformed("card preflight payload")
        if (cardItem["boardId"] != boardId) return fail(CapabilityError.INVALID_INPUT, "cross-board comment create denied")
        // The marker makes the write idempotent: an existing comment carrying it is returned instead of posting again.
        val marker = publicationMarker(context, cardId, input["publicationKey"], text)
        // The lookup scans only page 0 of the card's comment actions, so only a marker among those
        // comments is detected.
        when (val existing = readCommentByMarker(context, auth, cardId, marker)) {
            is CommentReadResult.Found -> return ok(context, listOf(existing.comment + mapOf("deduplicated" to "true")), null)
            is CommentReadResult.Error -> return existing.result
            CommentReadResult.NotFound -> Unit
        }
        // The marker goes on the first line and the user text follows. The whole string is
        // form-encoded into the text query parameter, not sent as a body.
        val req = request("POST", "cards/$cardId/actions/comments?text=${urlEncode("$marker\n$text")}", auth)
        val resp = call(context, req, writeAttempt = true)
        return when (resp) {
            is HttpCallResult.Error -> when (resp.kind) {
                CallErrorKind.TimeoutSent -> {
                    when (val readback = readCommentByMarker(context, auth, cardId, marker)) {
                        is CommentReadResult.Found -> ok(context, listOf(readback.comment + mapOf("recoveredAfterTimeout" to "true")), null)
                        else -> uncertain("trello comment create outcome uncertain")
                    }
                }

                // The deadline had already passed and nothing was sent, so the failure returned by
                // call is final.
                CallErrorKind.DeadlineExceeded -> resp.result
            }

            is HttpCallResult.Ok -> {
                if (!resp.response.isOk) return mapError(resp.response, true)
                val action = parseObject(resp.response.body) ?: return malformed("create comment response")
                val item = commentItem(action, cardId) ?: return malformed("create comment payload")
                ok(context, listOf(item), null)
            }
        }
    }

    /**
     * Collapses every call Error to null. Callers report null as PROVIDER_TIMEOUT.
     */
    private suspend fun fetchCard(context: ConnectorExecutionContext, auth: TrelloAuth, cardId: String): SafeHttpResponse? = when (val call = call(context, request("GET", cardPath(cardId), auth))) {
        is HttpCallResult.Ok -> call.response
        is HttpCallResult.Error -> null
    }

    /**
     * This uses the same field set as the board card listing, so cardItemStrict receives the same
     * fields from both endpoints.
     */
    private fun cardPath(cardId: String): String = "cards/$cardId?fields=id,idBoard,idList,name,desc,closed,dateLastActivity,due,idLabels"

    /**
     * Returns Valid only when listId appears among the board's lists, closed ones included, with a
     * matching idBoard. A list that is absent is Invalid; a malformed entry or a failed call is
     * Error.
     */
    private suspend fun listBelongsToBoard(context: ConnectorExecutionContext, auth: TrelloAuth, boardId: String, listId: String): ValidationResult {
        val resp = when (val call = call(context, request("GET", "boards/$boardId/lists?filter=all&fields=id,idBoard", auth))) {
            is HttpCallResult.Ok -> call.response
            is HttpCallResult.Error -> return ValidationResult.Error(call.result)
        }
        if (!resp.isOk) return ValidationResult.Error(mapError(resp, false))
        val items = parseObjectArray(resp.body, "board lists") ?: return ValidationResult.Error(malformed("board lists payload"))
        items.forEach { item ->
            val id = item.str("id")
            val owner = item.str("idBoard")
            if (id.isBlank() || owner.isBlank()) return ValidationResult.Error(malformed("list ownership entry missing id/idBoard"))
            if (id == listId) return if (owner == boardId) ValidationResult.Valid else ValidationResult.Invalid
        }
        return ValidationResult.Invalid
    }

    /**
     * Traces ownership in three steps: the checklist names its card, the item must be in that
     * checklist's items, and the card must report the bound board.
     */
    private suspend fun validateChecklistOwnership(context: ConnectorExecutionContext, auth: TrelloAuth, boardId: String, checklistId: String, itemId: String): ValidationResult {
        val resp = when (val call = call(context, request("GET", "checklists/$checklistId?checkItems=all&fields=id,idCard", auth))) {
            is HttpCallResult.Ok -> call.response
            is HttpCallResult.Error -> return ValidationResult.Error(call.result)
        }
        if (!resp.isOk) return ValidationResult.Error(mapError(resp, false))
        val obj = parseObject(resp.body) ?: return ValidationResult.Error(malformed("checklist ownership response"))
        // A missing or malformed idCard means ownership cannot be shown, so it is reported as
        // Invalid rather than as a provider Error.
        val cardId = obj.str("idCard").takeIf { CARD_ID.matches(it) } ?: return ValidationResult.Invalid
        val items = obj["checkItems"] as? JsonArray ?: return ValidationResult.Error(malformed("checklist missing checkItems"))
        if (items.none { (it as? JsonObject)?.str("id") == itemId }) return ValidationResult.Invalid
        val card = fetchCard(context, auth, cardId) ?: return ValidationResult.Error(fail(CapabilityError.PROVIDER_TIMEOUT, "trello request timed out"))
        if (!card.isOk) return ValidationResult.Error(mapError(card, false))
        val cardObj = parseObject(card.body) ?: return ValidationResult.Error(malformed("card ownership response"))
        // Only idBoard is compared here; cardItemStrict is not used. A card whose other fields are
        // malformed can still pass.
        return if (cardObj.str("idBoard") == boardId) ValidationResult.Valid else ValidationResult.Invalid
    }

    /**
     * The provider identity must itself be a 24-hex board id. Otherwise resolveBoardId returns
     * null and every operation fails.
     */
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
        if (boardId != null && validated == null) return null
        // With bound B: a supplied B gives B; a supplied C gives null; a supplied "xyz" gives null
        // at the line above; an absent id gives B.
        return when {
            validated != null && validated != bound -> null
            validated == null && allowMissing -> bound
            else -> validated ?: bound
        }
    }

    /**
     * The Authorization header carries the OAuth-style key and token from TrelloAuth. Content-Type
     * is added only when a JSON body is present.
     */
    private fun request(method: String, path: String, auth: TrelloAuth, body: String? = null): SafeHttpRequest {
        val headers = mutableMapOf("x-colter-trusted-base" to "trello", "Accept" to "application/json", "Authorization" to auth.headerValue())
        if (body != null) headers["Content-Type"] = "application/json"
        return SafeHttpRequest(method, path, headers, body)
    }

    /**
     * The deadline is checked before every request. An operation that makes several calls, such as
     * createComment with up to four, can therefore stop between calls.
     */
    private suspend fun call(context: ConnectorExecutionContext, req: SafeHttpRequest, writeAttempt: Boolean = false): HttpCallResult {
        if (Clock.System.now() > context.deadline) {
            return HttpCallResult.Error(CallErrorKind.DeadlineExceeded, fail(CapabilityError.PROVIDER_TIMEOUT, "trello deadline exceeded before provider call"))
        }
        val response = context.http.execute(req)
        // Both timeout branches use the TimeoutSent kind. A write becomes OUTCOME_UNKNOWN, because
        // the provider may have applied it; a read becomes an ordinary PROVIDER_TIMEOUT.
        return if (response.timedOut) {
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
        // Retry-After is read case-insensitively and treated as seconds. For example, "7" becomes
        // 7000 ms, while an HTTP-date or a missing header yields null and falls back to 5000
        // below.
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
                errorMessage = "trello rate limited",
                retryAfterMillis = retryAfterMillis ?: 5_000,
            )
            // For a write, a server error leaves the outcome unknown. For a read, the error is
            // reported as PROVIDER_UNAVAILABLE together with the status.
            500, 502, 503, 504 -> if (writeAttempt) {
                uncertain("trello provider unavailable during write")
            } else {
                fail(CapabilityError.PROVIDER_UNAVAILABLE, "trello unavailable (HTTP ${resp.status})")
            }
            else -> fail(CapabilityError.INTERNAL_ERROR, "unexpected trello status ${resp.status}")
        }
    }

    /**
     * Records exactly one OPERATION usage unit per successful result, however many items it holds.
     * hasMore is true exactly when a cursor is present.
     */
    private fun ok(context: ConnectorExecutionContext, items: List<Map<String, String>>, nextCursor: String?): ConnectorOperationResult {
        context.usage.record("OPERATION", 1)
        return ConnectorOperationResult(OperationStatus.SUCCEEDED, ResultPage(items, nextCursor, hasMore = nextCursor != null), usageUnits = 1, usageUnitType = "OPERATION")
    }

    private fun fail(error: CapabilityError, message: String): ConnectorOperationResult = ConnectorOperationResult(OperationStatus.FAILED, error = error, errorMessage = message)

    /**
     * Uses OUTCOME_UNKNOWN as both status and error, so callers cannot read an unconfirmed write
     * as a clean failure.
     */
    private fun uncertain(message: String): ConnectorOperationResult = ConnectorOperationResult(OperationStatus.OUTCOME_UNKNOWN, error = CapabilityError.OUTCOME_UNKNOWN, errorMessage = message)

    private fun malformed(message: String): ConnectorOperationResult = fail(CapabilityError.PROVIDER_RESPONSE_INVALID, message)

    private fun resolveCommentsPageCursor(
        context: ConnectorExecutionContext,
        cursor: String?,
        cardId: String,
    ): Int? {
        // A missing cursor means the first page.
        if (cursor.isNullOrBlank()) return 0
        val decoded =
            PaginationCursor.decode(
                raw = cursor,
                tenantId = context.tenantId,
                connectionId = context.connectionId,
                capabilityKey = context.capabilityKey,
            ) ?: return null
        val segments = decoded.split("|")
        if (segments.size != TRELLO_COMMENTS_CURSOR_SEGMENTS) return null

        val cardSegment = segments[0]
        val pageSegment = segments[1]
        // The card segment must name the card in the current request, so a cursor issued for one
        // card cannot page another card.
        if (cardSegment != "$CARD_CURSOR_PREFIX$cardId") return null

        // For example, "page:3" gives 3. A non-numeric or negative page yields null, which leads
        // to invalidCursor.
        val page = pageSegment.removePrefix(PAGE_CURSOR_PREFIX).toIntOrNull() ?: return null
        if (page < 0) return null
        return page
    }

    /**
     * Builds the inverse of resolveCommentsPageCursor: "card:<id>|page:<n>", signed to the same
     * tenant, connection and capability.
     */
    private fun encodeCommentsPageCursor(
        context: ConnectorExecutionContext,
        cardId: String,
        page: Int,
    ): String =
        PaginationCursor.encode(
            tenantId = context.tenantId,
            connectionId = context.connectionId,
            capabilityKey = context.capabilityKey,
            providerCursor = "$CARD_CURSOR_PREFIX$cardId|$PAGE_CURSOR_PREFIX$page",
        )

    /**
     * Collects the ids of up to MAX_BOARD_LABELS labels into a set for membership checks. Any
     * entry with a blank id fails the whole lookup.
     */
    private suspend fun fetchBoardLabels(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        boardId: String,
    ): LabelsResult {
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
                // Matches when data.text contains the marker anywhere, not only on the first line.
                // A missing data object reads as empty text and never matches.
                val found =
                    list.firstOrNull { obj ->
                        (obj["data"] as? JsonObject).str("text").contains(marker)
                    } ?: return CommentReadResult.NotFound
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
                // A description line matches only if it equals the marker after trimming. For
                // example, "  ITEM_ID:x  " matches for itemId "x", but "ITEM_ID:x-2" does not.
                val found =
                    list.firstOrNull { card ->
                        card.str("idBoard") == boardId && card.str("desc").lineSequence().any { it.trim() == marker }
                    }
                // The found card is returned as raw JSON. createCard maps it with cardItemStrict.
                return if (found != null) ReconcileResult.Found(found) else ReconcileResult.NotFound
            }
        }
    }

    /**
     * Used for both absent and badly shaped ids, so the message does not say which one occurred.
     */
    private fun invalidId(field: String): ConnectorOperationResult =
        fail(
            CapabilityError.INVALID_INPUT,
            "$field is missing or malformed"
        )

    private fun invalidCursor(): ConnectorOperationResult =
        fail(CapabilityError.INVALID_INPUT, "invalid or foreign pagination cursor")

    /**
     * Any parse exception is swallowed and becomes null. Callers then report the body as
     * malformed.
     */
    private fun parse(body: String): JsonElement? =
        runCatching { json.parseToJsonElement(body) }.getOrNull()

    private fun parseObject(body: String): JsonObject? = parse(body) as? JsonObject

    private fun parseObjectArray(body: String, label: String): List<JsonObject>? {
        val array = (parse(body) as? JsonArray) ?: return null
        // map is inline, so this return exits the whole function. One non-object element makes the
        // entire array null.
        return array.map { it as? JsonObject ?: return null }
    }

    /**
     * Absent keys and JSON null give "". Numbers and booleans give their literal text; for
     * example, closed: false gives "false".
     */
    private fun str(obj: JsonObject?, key: String): String =
        obj?.get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

    /**
     * The JvmName is required because this extension and the member str above would otherwise
     * share one JVM signature.
     */
    @JvmName("strOf")
    private fun JsonObject?.str(key: String): String = str(this, key)

    /**
     * Maps a board to a flat row. Only the id is required, and empty fields are dropped.
     */
    private fun boardItem(o: JsonObject): Map<String, String>? {
        val id = str(o, "id")
        if (!BOARD_ID.matches(id)) return null
        return mapOf(
            "id" to id,
            "name" to str(o, "name"),
            "shortLink" to str(o, "shortLink"),
            "url" to str(o, "url"),
            "closed" to str(o, "closed"),
            "updatedAt" to str(o, "dateLastActivity")
        ).filterValues { it.isNotEmpty() }
    }

    /**
     * Requires valid card, board and list ids, and closed must be exactly "true" or "false".
     * Otherwise it returns null and callers treat the payload as malformed.
     */
    private fun cardItemStrict(o: JsonObject): Map<String, String>? {
        val id = str(o, "id")
        val boardId = str(o, "idBoard")
        val listId = str(o, "idList")
        val closed = str(o, "closed")
        if (!CARD_ID.matches(id) || !BOARD_ID.matches(boardId) || !LIST_ID.matches(listId)) {
            return null
        }
        if (closed !in setOf("true", "false")) return null
        val desc = str(o, "desc")
        val version = str(o, "dateLastActivity")
        // The hash covers id, board, list, name, description, closed and last activity. For
        // example, renaming the card or moving it to another list changes the hash.
        val hash = sha256Hex(listOf(id, boardId, listId, str(o, "name"), desc, str(o, "closed"), version).joinToString("|"))
        // A single label id that is not 24-hex rejects the whole card, because this return leaves
        // cardItemStrict. A missing idLabels array yields no labels key.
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

    /**
     * Maps a commentCard action. The action id must be 24 hex characters. The card id comes from
     * data.card.id, or from the requested card when that is blank.
     */
    private fun commentItem(action: JsonObject, fallbackCardId: String): Map<String, String>? {
        val id = str(action, "id")
        if (!CHECK_ITEM_ID.matches(id) && !CARD_ID.matches(id)) return null
        val data = action["data"] as? JsonObject ?: return null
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

    /**
     * Drops null values and writes the rest in order. For example, ("name", "a\"b") and ("due",
     * null) give {"name":"a\"b"}, and all-null input gives "{}".
     */
    private fun buildJsonObject(vararg pairs: Pair<String, String?>): String {
        val fields = pairs.mapNotNull { (key, value) -> value?.let { key to it } }
        if (fields.isEmpty()) {
            return "{}"
        }

        return fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
            "${jsonString(key)}:${jsonString(value)}"
        }
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab. Every other character is
     * copied unchanged.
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

    /**
     * Form-style UTF-8 encoding. For example, a space becomes "+" and a newline becomes "%0A".
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    /**
     * The marker is appended only if no trimmed line already equals it, so calling this twice with
     * the same itemId leaves the description unchanged.
     */
    private fun withItemMarker(description: String, itemId: String): String {
        val marker = itemMarker(itemId)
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
     * Takes the first trimmed line that starts with the prefix. For example, "notes\n  ITEM_ID:abc
     * " gives "abc", and a description without such a line gives "".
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
        // With a publicationKey, the same key always yields the same marker, whatever the card or
        // text. Without one, the marker depends on connection, card, correlation id and text, so
        // only a repeat within the same correlation is deduplicated.
        val seed = if (!publicationKey.isNullOrBlank()) {
            publicationKey
        } else {
            "${context.connectionId.value}|$cardId|${context.correlationId}|$text"
        }
        // The marker keeps the first 20 hex characters of the SHA-256 digest inside square
        // brackets.
        return "[COLTER_PUBLISH:${sha256Hex(seed).take(20)}]"
    }

    private fun resolveAuth(credential: CloudCredential?): TrelloAuth? {
        val parsed = parseCredentialBlob(credential?.apiKey)
        // If no key/token pair could be parsed, the raw apiKey is used as the key only when it has
        // no colon. A malformed "key:" form therefore yields no key.
        val key = parsed?.first ?: credential?.apiKey?.takeIf { it.isNotBlank() && !it.contains(":") }
        // A token parsed from the blob wins. Otherwise the token is taken from accessToken, then
        // bearerToken, then refreshToken, using the first that is non-null.
        val token = parsed?.second ?: credential?.accessToken ?: credential?.bearerToken ?: credential?.refreshToken
        if (key.isNullOrBlank() || token.isNullOrBlank()) return null
        // Reject header-breaking characters to prevent HTTP header injection.
        if (!isHeaderSafe(key) || !isHeaderSafe(token)) return null
        return TrelloAuth(key, token)
    }

    /**
     * Accepts a JSON object carrying apiKey or key plus token or accessToken, or a "key:token"
     * string. Any other shape gives null.
     */
    private fun parseCredentialBlob(apiKey: String?): Pair<String, String>? {
        val raw = apiKey?.trim().orEmpty()
        if (raw.isBlank()) return null
        if (raw.startsWith("{")) {
            val obj = parseObject(raw) ?: return null
            val key = str(obj, "apiKey").ifBlank { str(obj, "key") }
            val token = str(obj, "token").ifBlank { str(obj, "accessToken") }
            return if (key.isBlank() || token.isBlank()) null else key to token
        }
        if (raw.contains(":")) {
            // The split is at the first colon. For example, " k : t:2 " gives key "k" and token
            // "t:2".
            val key = raw.substringBefore(':').trim()
            val token = raw.substringAfter(':').trim()
            return if (key.isBlank() || token.isBlank()) null else key to token
        }
        return null
    }

    private fun isHeaderSafe(value: String): Boolean =
        value.none { it == '\r' || it == '\n' }

    /**
     * The mask with 0xFF turns each signed byte into 0 to 255 before formatting. For example, byte
     * -1 becomes "ff", so the result is always 64 lowercase hex characters.
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * A null input passes through as null, so one call covers both the missing and the malformed
     * case.
     */
    private fun validateBoardId(value: String?): String? = value?.takeIf(BOARD_ID::matches)
    private fun validateCardId(value: String?): String? = value?.takeIf(CARD_ID::matches)
    private fun validateListId(value: String?): String? = value?.takeIf(LIST_ID::matches)
    private fun validateLabelId(value: String?): String? = value?.takeIf(LABEL_ID::matches)
    private fun validateChecklistId(value: String?): String? = value?.takeIf(CHECKLIST_ID::matches)

    /**
     * Either the set of label ids on the board or a finished error result.
     */
    private sealed interface LabelsResult {
        data class Ok(val labelIds: Set<String>) : LabelsResult
        data class Error(val result: ConnectorOperationResult) : LabelsResult
    }

    /**
     * The outcome of the itemId marker search in createCard. Found holds the raw card JSON.
     */
    private sealed interface ReconcileResult {
        data class Found(val card: JsonObject) : ReconcileResult
        data object NotFound : ReconcileResult
        data class Error(val result: ConnectorOperationResult) : ReconcileResult
    }

    /**
     * The outcome of the comment marker search. Found holds the comment already mapped by
     * commentItem.
     */
    private sealed interface CommentReadResult {
        data class Found(val comment: Map<String, String>) : CommentReadResult
        data object NotFound : CommentReadResult
        data class Error(val result: ConnectorOperationResult) : CommentReadResult
    }

    /**
     * Invalid means the provider answered and ownership failed. Error means the check itself could
     * not finish and carries the result to return.
     */
    private sealed interface ValidationResult {
        data object Valid : ValidationResult
        data object Invalid : ValidationResult
        data class Error(val result: ConnectorOperationResult) : ValidationResult
    }

    /**
     * Ok carries any HTTP response, including non-2xx ones. Error is used only for deadline and
     * timeout cases.
     */
    private sealed interface HttpCallResult {
        data class Ok(val response: SafeHttpResponse) : HttpCallResult
        data class Error(val kind: CallErrorKind, val result: ConnectorOperationResult) : HttpCallResult
    }

    private fun validateCheckItemId(value: String?): String? {
        val candidate = value ?: return null
        return if (CHECK_ITEM_ID.matches(candidate)) candidate else null
    }

    private fun jsonBuilderConfig(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }

    private fun buildJsonObjectEntry(pair: Pair<*, *>): CharSequence {
        val key = pair.first as String
        val value = pair.second as String
        return "\"$key\":${jsonString(value)}"
    }

    private fun trimItemId(value: String): String {
        return value.trim()
    }

    private fun byteToHex(b: Byte): CharSequence {
        return "%02x".format(b)
    }

    /**
     * Holds the key and token that resolveAuth has already checked for CR and LF. headerValue puts
     * both into the Authorization header of every request.
     */
    private data class TrelloAuth(val key: String, val token: String) {
        /**
         * For example, key k and token t give: OAuth oauth_consumer_key="k", oauth_token="t".
         */
        fun headerValue(): String {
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
}
