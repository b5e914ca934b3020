/*
 * Stores each revision of a chat document as its own row: the full document as JSON, plus owner,
 * idempotency key, request fingerprint, root id, revision number, title and time columns for
 * lookups. byKey returns an earlier save under a key together with the fingerprint it was made
 * with. insert writes a row unconditionally, while insertRevision writes only when no revision of
 * the chain is at or above the new number, so two racing saves of the same next revision leave one
 * row. transaction lets callers run such a check and write as one unit. Reads decode the JSON, and
 * summaries take their fields from it rather than from the columns.
 */
package app.host.persistence

import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentSummaryDto
import java.sql.ResultSet
import kotlinx.serialization.json.Json

/**
 * Chat-authored documents and their revisions, per owner. Each revision is its own row (the
 * document as JSON) keyed by the save's idempotency key; a revision chain shares its root id.
 */
class ChatDocumentRepository(private val db: Database) {
    /**
     * Same settings as the artifact store: unknown keys are skipped when decoding, and defaults
     * are written when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** A stored save: the request fingerprint it was made with and the document it produced. */
    data class Keyed(val fingerprint: String, val document: ChatDocumentDto)

    /** Joins an open transaction instead of nesting, so callers can group several calls into one unit. */
    fun <T> transaction(block: () -> T): T = db.withConnection { c ->
        if (c.autoCommit) db.transaction { block() } else block()
    }

    /**
     * Scoped by owner, so another owner's key reads as null even when the key string is the same.
     */
    fun byKey(ownerId: String, idempotencyKey: String): Keyed? = db.withConnection { c ->
        c.prepareStatement("SELECT fingerprint, document_json FROM chat_document WHERE owner_id = ? AND idempotency_key = ?").use { ps ->
            ps.setString(1, ownerId); ps.setString(2, idempotencyKey)
            ps.executeQuery().use { rs -> if (rs.next()) Keyed(rs.getString(1), decode(rs.getString(2))) else null }
        }
    }

    /**
     * Has no revision guard, so it writes whatever revision number the document carries. Returns
     * the rows inserted.
     */
    fun insert(ownerId: String, idempotencyKey: String, fingerprint: String, document: ChatDocumentDto): Int =
        db.withConnection { c ->
            c.prepareStatement(INSERT + " VALUES(?,?,?,?,?,?,?,?,?)").use { ps ->
                bind(ps, ownerId, idempotencyKey, fingerprint, document)
                ps.executeUpdate()
            }
        }

    /** Inserts only while the revision before [document] is still the newest of its chain; returns the rows inserted. */
    fun insertRevision(ownerId: String, idempotencyKey: String, fingerprint: String, document: ChatDocumentDto): Int =
        db.withConnection { c ->
            c.prepareStatement(
                INSERT + " SELECT ?,?,?,?,?,?,?,?,? WHERE NOT EXISTS " +
                    "(SELECT 1 FROM chat_document WHERE owner_id = ? AND root_document_id = ? AND revision_number >= ?)",
            ).use { ps ->
                bind(ps, ownerId, idempotencyKey, fingerprint, document)
                // Binds the NOT EXISTS guard at positions 10 to 12, after the nine values. For
                // example, saving revision 3 inserts and returns 1 when the chain's newest is 2,
                // but inserts nothing and returns 0 when revision 3 or higher already exists.
                ps.setString(10, ownerId); ps.setString(11, document.rootDocumentId); ps.setInt(12, document.revisionNumber)
                ps.executeUpdate()
            }
        }

    /**
     * Fetches one revision by its own id, not by root id, scoped to the owner.
     */
    fun get(ownerId: String, id: String): ChatDocumentDto? = db.withConnection { c ->
        c.prepareStatement("SELECT document_json FROM chat_document WHERE owner_id = ? AND id = ?").use { ps ->
            ps.setString(1, ownerId); ps.setString(2, id)
            ps.executeQuery().use { rs -> if (rs.next()) decode(rs.getString(1)) else null }
        }
    }

    fun latestRevisionId(ownerId: String, rootDocumentId: String): String? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id FROM chat_document WHERE owner_id = ? AND root_document_id = ? ORDER BY revision_number DESC",
        ).use { ps ->
            ps.maxRows = 1
            ps.setString(1, ownerId); ps.setString(2, rootDocumentId)
            // Returns null when the owner has no revision under this root.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /** The newest revision of each of the owner's documents, most recent first. */
    fun list(ownerId: String): List<ChatDocumentSummaryDto> = summaries(
        "SELECT d.* FROM chat_document d WHERE d.owner_id = ? AND d.revision_number = " +
            "(SELECT MAX(r.revision_number) FROM chat_document r WHERE r.owner_id = d.owner_id AND r.root_document_id = d.root_document_id) " +
            "ORDER BY d.created_at DESC, d.id",
        ownerId,
    )

    /** Every revision of one document, newest first. */
    fun revisions(ownerId: String, rootDocumentId: String): List<ChatDocumentSummaryDto> = summaries(
        "SELECT * FROM chat_document WHERE owner_id = ? AND root_document_id = ? ORDER BY revision_number DESC",
        ownerId, rootDocumentId,
    )

    /**
     * Positions 1 to 9 follow the INSERT column order. Both insert and insertRevision use this
     * method, so the column list and this binding must change together.
     */
    private fun bind(ps: java.sql.PreparedStatement, ownerId: String, key: String, fingerprint: String, d: ChatDocumentDto) {
        ps.setString(1, d.id); ps.setString(2, ownerId); ps.setString(3, key); ps.setString(4, fingerprint)
        ps.setString(5, d.rootDocumentId); ps.setInt(6, d.revisionNumber); ps.setString(7, d.title)
        ps.setString(8, d.createdAt.toString()); ps.setString(9, json.encodeToString(ChatDocumentDto.serializer(), d))
    }

    /**
     * Binds the string parameters in order and maps every row; no match gives an empty list.
     */
    private fun summaries(sql: String, vararg params: String): List<ChatDocumentSummaryDto> = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(summary(rs)) } }
        }
    }

    /**
     * Decodes the whole document JSON for every listed row and takes id, title, format, revision
     * and time from it, not from the table columns.
     */
    private fun summary(rs: ResultSet): ChatDocumentSummaryDto {
        val d = decode(rs.getString("document_json"))
        return ChatDocumentSummaryDto(
            id = d.id,
            title = d.title,
            format = d.format,
            rootDocumentId = d.rootDocumentId,
            revisionNumber = d.revisionNumber,
            createdAt = d.createdAt,
        )
    }

    /**
     * A malformed document_json makes this throw instead of returning null.
     */
    private fun decode(text: String) = json.decodeFromString(ChatDocumentDto.serializer(), text)

    private companion object {
        // The column order here is the order bind fills positions 1 to 9, and insertRevision's
        // SELECT list follows the same order.
        const val INSERT = "INSERT INTO chat_document(id, owner_id, idempotency_key, fingerprint, root_document_id, revision_number, title, created_at, document_json)"
    }
}
