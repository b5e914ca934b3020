package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Trello REST bridge connector. Maps the `trello` capability contract
 * to allowlisted Trello API reads and writes.
 */
class TrelloConnector : ModuleConnector {

    override val moduleKey: String = MODULE_KEY

    /**
     * Unknown response fields are ignored so that extra Trello properties do not fail parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        // Unknown keys are rejected before the credential is resolved, so an unsupported
        // capability never touches auth.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) {
            return fail(CapabilityError.CAPABILITY_NOT_FOUND, "unsupported capability ${context.capabilityKey}")
        }
        // A credential without both an api key and a token is reported as expired auth, not as
        // invalid input.
        val auth = resolveAuth(context.credential.resolve())
            ?: return fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "trello credential missing api key/token")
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

    private suspend fun readBoards(
        context: ConnectorExecutionContext,
        auth: TrelloAuth,
        input: Map<String, String>,
    ): ConnectorOperationResult {
        // Any key other than boardId rejects the whole call rather than being ignored.
        if (input.keys.any { it !in setOf("boardId") }) {
            return fail(CapabilityError.INVALID_INPUT, "unsupported input for boards.read")
        }
        val requested = input["boardId"]
        // Optional resolution lets boards.read run without input, using whatever board the context
        // binds; lists.read below has no such fallback.
        val boardId = resolveBoardId(context, requested, optional = true)
        // A boardId that was supplied but does not resolve is reported as an invalid id, while an
        // absent one falls through to the unbound-scope error below.
        if (boardId == null && requested != null) return invalidId("boardId")
        if (boardId == null) return fail(CapabilityError.INVALID_INPUT, "board scope is not bound")

        val request = request(
            method = "GET",
            path = "boards/$boardId?fields=id,name,shortLink,url,closed,dateLastActivity",
            auth = auth,
        )
        // Transport failures return their prebuilt result directly; only an Ok response goes on to
        // status and body checks.
        val response = when (val result = call(context, request)) {
            is HttpCallResult.Error -> return result.result
            is HttpCallResult.Ok -> result.response
        }
        // A non-OK status is mapped as a read failure before the body is parsed.
        if (!response.isOk) return mapError(response, isWrite = false)
        val board = parseObject(response.body) ?: return malformed("board response")
        // A parsed object that lacks the fields boardItem requires counts as malformed, not as an
        // empty result.
        val item = boardItem(board) ?: return malformed("board payload missing required fields")
        // A single board fits in one page, so there is never a next cursor.
        return ok(context, listOf(item), nextCursor = null)
    }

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
        if (!response.isOk) return mapError(response, isWrite = false)
        val rows = parseObjectArray(response.body, "board lists") ?: return malformed("board lists payload")
        val items = mutableListOf<Map<String, String>>()
        for (row in rows) {
            val id = row.str("id")
            val ownerBoard = row.str("idBoard")
            // A blank id or idBoard fails the whole read instead of skipping that row.
            if (id.isBlank() || ownerBoard.isBlank()) return malformed("list entry missing id/idBoard")
            // Every row must belong to the requested board; any other idBoard fails the whole read
            // instead of being dropped, so no list from another board is ever returned.
            if (ownerBoard != boardId) return fail(CapabilityError.PROVIDER_RESPONSE_INVALID, "list ownership mismatch")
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
         * Derived from CAPABILITIES, so a capability is only accepted by execute once it appears
         * in that list.
         */
        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()

        /**
         * Each Trello object id must be exactly 24 hex characters, for example
         * "0123456789abcdef01234567".
         */
        private val BOARD_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CARD_ID = Regex("^[0-9a-fA-F]{24}$")
        private val LIST_ID = Regex("^[0-9a-fA-F]{24}$")
        private val LABEL_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CHECKLIST_ID = Regex("^[0-9a-fA-F]{24}$")
        private val CHECK_ITEM_ID = Regex("^[0-9a-fA-F]{24}$")
        /**
         * Unlike the Trello ids, these are free-form ids of 1 to 128 characters from a limited
         * punctuation set.
         */
        private val ITEM_ID = Regex("^[A-Za-z0-9._:/#-]{1,128}$")

        private const val ITEM_MARKER_PREFIX = "ITEM_ID:"
        private const val PUBLICATION_MARKER_PREFIX = "COLTER_PUBLISH:"
        private const val DEFAULT_LIMIT = 25
        private const val MAX_LIMIT = 100
    }
}
