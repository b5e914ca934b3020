package app.host.persistence

import app.shared.domain.CompanyChatTurn
import app.shared.domain.CompanyConversation
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingRun
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Founder HQ operating records, each scoped to a tenant and data mode: the company event log,
 * operating runs, and founder chat conversations with their turns. Records are kept as JSON next
 * to the columns they are looked up by; seq columns give write order and page cursors. Pages use
 * JDBC maxRows instead of LIMIT so the SQL runs on both dialects.
 */
class CompanyOperatingRepository(private val db: Database) {
    /**
     * Unknown keys are ignored so older code reads newer rows; defaults are encoded so each stored
     * record carries every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Joins an open transaction instead of nesting, so callers can group several calls into one unit. */
    fun <T> transaction(block: () -> T): T = db.withConnection { c ->
        if (c.autoCommit) db.transaction { block() } else block()
    }

    // ── Event log ───────────────────────────────────────────────────────────

    fun append(event: CompanyOperatingEvent): Int = update(
        "INSERT INTO company_operating_event(event_id, tenant_id, data_mode, objective_id, created_at, event_json) VALUES(?,?,?,?,?,?)",
        listOf(event.eventId, event.tenantId, event.dataMode.name, event.objectiveId, event.createdAt.toString(),
            json.encodeToString(CompanyOperatingEvent.serializer(), event)),
    )

    /** Every event of the tenant and mode, in the order they were appended. */
    fun events(tenantId: String, mode: CompanyDataMode): List<CompanyOperatingEvent> = query(
        "SELECT event_json FROM company_operating_event WHERE tenant_id = ? AND data_mode = ? ORDER BY seq",
        listOf(tenantId, mode.name), CompanyOperatingEvent.serializer(),
    ).map { it.second }

    /**
     * The newest [limit] events before the [before] cursor (all when null), oldest first, and the
     * cursor of the next older page, or null when there is none.
     */
    fun eventPage(tenantId: String, mode: CompanyDataMode, objectiveId: String?, before: Long?, limit: Int): Pair<List<CompanyOperatingEvent>, Long?> {
        // The objective id is bound twice: null matches every objective, otherwise only that one.
        // A null before becomes Long.MAX_VALUE, which removes the upper bound.
        val rows = query(
            "SELECT seq, event_json FROM company_operating_event WHERE tenant_id = ? AND data_mode = ? " +
                "AND (? IS NULL OR objective_id = ?) AND seq < ? ORDER BY seq DESC",
            listOf(tenantId, mode.name, objectiveId, objectiveId, before ?: Long.MAX_VALUE),
            CompanyOperatingEvent.serializer(), maxRows = limit + 1,
        )
        // One row past limit is fetched only to learn whether an older page exists.
        val page = rows.take(limit)
        // The cursor is the seq of the oldest row kept, and the next call asks for seq below it.
        // For example, with limit 2 and rows 9, 8, 7, the page holds 9 and 8 and the cursor is 8.
        val older = if (rows.size > limit) page.last().first else null
        // Rows arrive newest first and are flipped so the page reads oldest first.
        return page.map { it.second }.reversed() to older
    }

    // ── Runs ────────────────────────────────────────────────────────────────

    fun recordRun(run: CompanyOperatingRun): Int = update(
        "INSERT INTO company_operating_run(run_id, tenant_id, data_mode, objective_id, occurred_at, run_json) VALUES(?,?,?,?,?,?)",
        listOf(run.runId, run.tenantId, run.dataMode.name, run.objectiveId, run.occurredAt.toString(),
            json.encodeToString(CompanyOperatingRun.serializer(), run)),
    )

    /** Runs that occurred in [from, to), oldest first. */
    fun runs(tenantId: String, mode: CompanyDataMode, from: Instant, to: Instant): List<CompanyOperatingRun> {
        // SQL narrows the rows to whole UTC days by text comparison. The exact [from, to) filter
        // follows in Kotlin.
        val (startDay, endDay) = usageDayBounds(from, to)
        // The result is re-sorted by occurredAt because seq gives write order, which need not
        // match occurrence order.
        return query(
            "SELECT run_json FROM company_operating_run WHERE tenant_id = ? AND data_mode = ? AND occurred_at >= ? AND occurred_at < ? ORDER BY seq",
            listOf(tenantId, mode.name, startDay, endDay), CompanyOperatingRun.serializer(),
        ).map { it.second }.filter { it.occurredAt >= from && it.occurredAt < to }.sortedBy { it.occurredAt }
    }

    // ── Founder chat ────────────────────────────────────────────────────────

    fun conversation(tenantId: String, mode: CompanyDataMode, userId: String, conversationId: String): CompanyConversation? = query(
        "SELECT conversation_json FROM company_conversation WHERE tenant_id = ? AND data_mode = ? AND user_id = ? AND conversation_id = ?",
        listOf(tenantId, mode.name, userId, conversationId), CompanyConversation.serializer(),
    ).firstOrNull()?.second

    /** The user's conversations, most recently updated first; a non-blank [query] must occur in the title. */
    fun conversations(tenantId: String, mode: CompanyDataMode, userId: String, query: String): List<CompanyConversation> = query(
        "SELECT conversation_json FROM company_conversation WHERE tenant_id = ? AND data_mode = ? AND user_id = ? ORDER BY updated_at DESC, conversation_id",
        listOf(tenantId, mode.name, userId), CompanyConversation.serializer(),
    ).map { it.second }.filter { query.isBlank() || it.title.contains(query, ignoreCase = true) }

    /** Inserts when [insert], otherwise rewrites the stored conversation. */
    fun saveConversation(conversation: CompanyConversation, insert: Boolean): Int {
        // Both branches store the same JSON. The update also refreshes updated_at, which orders
        // conversations.
        val body = json.encodeToString(CompanyConversation.serializer(), conversation)
        // An update that matches no row for this tenant, mode and user returns 0.
        return if (insert) update(
            "INSERT INTO company_conversation(conversation_id, tenant_id, data_mode, user_id, updated_at, conversation_json) VALUES(?,?,?,?,?,?)",
            listOf(conversation.id, conversation.tenantId, conversation.mode.name, conversation.userId, conversation.updatedAt.toString(), body),
        ) else update(
            "UPDATE company_conversation SET updated_at = ?, conversation_json = ? WHERE conversation_id = ? AND tenant_id = ? AND data_mode = ? AND user_id = ?",
            listOf(conversation.updatedAt.toString(), body, conversation.id, conversation.tenantId, conversation.mode.name, conversation.userId),
        )
    }

    /**
     * Looks a turn up by its request key hash, so a repeated request finds the turn it already
     * created.
     */
    fun chatTurn(tenantId: String, mode: CompanyDataMode, conversationId: String, requestKeyHash: String): CompanyChatTurn? = query(
        "SELECT turn_json FROM company_chat_turn WHERE tenant_id = ? AND data_mode = ? AND conversation_id = ? AND request_key_hash = ?",
        listOf(tenantId, mode.name, conversationId, requestKeyHash), CompanyChatTurn.serializer(),
    ).firstOrNull()?.second

    /**
     * The newest [CHAT_PAGE] turns before sequence [before] (all when null), oldest first, and the
     * sequence to page back from, or null when no older turn exists.
     */
    fun chatPage(tenantId: String, mode: CompanyDataMode, conversationId: String, before: Long?): Pair<List<CompanyChatTurn>, Long?> {
        // Same paging as eventPage, with a fixed page size of CHAT_PAGE and the fetch capped at
        // CHAT_PAGE + 1 rows.
        val rows = query(
            "SELECT sequence, turn_json FROM company_chat_turn WHERE tenant_id = ? AND data_mode = ? AND conversation_id = ? AND sequence < ? ORDER BY sequence DESC",
            listOf(tenantId, mode.name, conversationId, before ?: Long.MAX_VALUE), CompanyChatTurn.serializer(), maxRows = CHAT_PAGE + 1,
        )
        val page = rows.take(CHAT_PAGE)
        val older = if (rows.size > CHAT_PAGE) page.last().first else null
        return page.map { it.second }.reversed() to older
    }

    /**
     * Returns 1 for a conversation with no turns. COALESCE makes the aggregate yield a row even
     * then, so rs.next() needs no check.
     */
    fun nextChatSequence(tenantId: String, mode: CompanyDataMode, conversationId: String): Long = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COALESCE(MAX(sequence), 0) + 1 FROM company_chat_turn WHERE tenant_id = ? AND data_mode = ? AND conversation_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, mode.name); ps.setString(3, conversationId)
            ps.executeQuery().use { rs -> rs.next(); rs.getLong(1) }
        }
    }

    /** Inserts when [insert], otherwise rewrites the stored turn (status, answer, completion). */
    fun saveChatTurn(turn: CompanyChatTurn, insert: Boolean): Int {
        val body = json.encodeToString(CompanyChatTurn.serializer(), turn)
        // Sequence and request key hash are written only on insert; an update replaces just the
        // JSON.
        return if (insert) update(
            "INSERT INTO company_chat_turn(turn_id, conversation_id, tenant_id, data_mode, request_key_hash, sequence, turn_json) VALUES(?,?,?,?,?,?,?)",
            listOf(turn.id, turn.conversationId, turn.tenantId, turn.mode.name, turn.requestKeyHash, turn.sequence.toLong(), body),
        ) else update(
            "UPDATE company_chat_turn SET turn_json = ? WHERE turn_id = ? AND tenant_id = ? AND data_mode = ?",
            listOf(body, turn.id, turn.tenantId, turn.mode.name),
        )
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun update(sql: String, params: List<Any?>): Int = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
            ps.executeUpdate()
        }
    }

    /** Rows as (first column as long when two are selected, decoded last column). */
    private fun <T> query(sql: String, params: List<Any?>, serializer: KSerializer<T>, maxRows: Int = 0): List<Pair<Long, T>> =
        db.withConnection { c ->
            c.prepareStatement(sql).use { ps ->
                if (maxRows > 0) ps.maxRows = maxRows
                // setObject binds a null as SQL NULL, which the "? IS NULL" test in eventPage
                // relies on.
                params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeQuery().use { rs ->
                    val columns = rs.metaData.columnCount
                    buildList {
                        while (rs.next()) {
                            // With a single selected column the key is 0. Otherwise the first
                            // column is read as the seq or sequence cursor.
                            val key = if (columns > 1) rs.getLong(1) else 0L
                            // The JSON is always taken from the last selected column.
                            add(key to json.decodeFromString(serializer, rs.getString(columns)))
                        }
                    }
                }
            }
        }

    companion object {
        /**
         * Page size for chatPage, which fetches one extra row to detect an older page.
         */
        private const val CHAT_PAGE = 50

        /**
         * Whole UTC days covering [from, to): the first day and the day after the last, as ISO
         * dates. ISO timestamps compare as text against them, so a range query on a timestamp
         * column returns whole days and callers trim to the exact window.
         */
        fun usageDayBounds(from: Instant, to: Instant): Pair<String, String> {
            // Both ends are taken as UTC dates, so the bounds do not depend on the host zone.
            val first = from.toLocalDateTime(TimeZone.UTC).date
            val last = to.toLocalDateTime(TimeZone.UTC).date
            // The end bound is the day after to's date, so rows on to's own day pass the text
            // filter. An ISO date is a prefix of any timestamp on that day and so sorts before it.
            return first.toString() to last.plus(DatePeriod(days = 1)).toString()
        }
    }
}
