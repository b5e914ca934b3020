/*
 * Keeps conversation attachment rows and maps them to AttachmentDto for readers. insert writes a
 * row with message_id NULL. linkToMessage later ties it to one message, and updateVisionAnalysis
 * fills the vision columns that insert leaves out. All reads go through list and row, which map
 * columns by name; stored_name and user_id are written but not carried into the returned dto.
 */
package app.host.persistence

import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import java.sql.ResultSet
import kotlinx.datetime.Instant

/** Conversation attachment metadata; the bytes are stored on disk under their SHA-256. */
class AttachmentRepository(private val db: Database) {

    /**
     * The write-side shape of an attachment. It holds storedName and userId, which AttachmentDto
     * does not, and has no message or vision fields, since those are set by later updates.
     */
    data class StoredAttachment(
        val id: String,
        val conversationId: String,
        val kind: AttachmentKindDto,
        val fileName: String,
        val storedName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val sha256: String,
        val widthPx: Int?,
        val heightPx: Int?,
        val hasThumbnail: Boolean,
        val state: AttachmentStateDto,
        val userId: String,
        val createdAt: Instant,
    )

    /**
     * Binds 14 parameters for 15 columns, because message_id is the literal NULL in the VALUES
     * list. Parameter 2 is conversation_id and parameter 3 is kind.
     */
    fun insert(a: StoredAttachment): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO attachment(id, conversation_id, message_id, kind, file_name, stored_name, mime_type, size_bytes, sha256, " +
                "width_px, height_px, has_thumbnail, state, user_id, created_at) VALUES(?,?,NULL,?,?,?,?,?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, a.id); ps.setString(2, a.conversationId); ps.setString(3, a.kind.name); ps.setString(4, a.fileName)
            ps.setString(5, a.storedName); ps.setString(6, a.mimeType); ps.setLong(7, a.sizeBytes); ps.setString(8, a.sha256)
            // setObject with a null width or height stores SQL NULL. hasThumbnail is stored as the
            // integer 1 or 0, and row reads it back by comparing with 1.
            ps.setObject(9, a.widthPx); ps.setObject(10, a.heightPx); ps.setInt(11, if (a.hasThumbnail) 1 else 0)
            ps.setString(12, a.state.name); ps.setString(13, a.userId); ps.setString(14, a.createdAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row has the id.
     */
    fun byId(attachmentId: String): AttachmentDto? = list("SELECT * FROM attachment WHERE id = ?", attachmentId).firstOrNull()

    /**
     * created_at is ISO-8601 text, so ordering is by that text, and id breaks ties between
     * attachments created at the same instant.
     */
    fun forConversation(conversationId: String): List<AttachmentDto> =
        list("SELECT * FROM attachment WHERE conversation_id = ? ORDER BY created_at, id", conversationId)

    fun listAll(): List<AttachmentDto> = list("SELECT * FROM attachment ORDER BY created_at, id")

    /**
     * Removes only the metadata row and returns 0 when the id is unknown. Nothing here touches the
     * stored bytes.
     */
    fun delete(attachmentId: String): Int = db.withConnection { c ->
        c.prepareStatement("DELETE FROM attachment WHERE id = ?").use { ps -> ps.setString(1, attachmentId); ps.executeUpdate() }
    }

    /** Links only an unlinked attachment or re-links to the same message; returns the rows changed. */
    fun linkToMessage(attachmentId: String, messageId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE attachment SET message_id = ? WHERE id = ? AND (message_id IS NULL OR message_id = ?)",
        ).use { ps -> ps.setString(1, messageId); ps.setString(2, attachmentId); ps.setString(3, messageId); ps.executeUpdate() }
    }

    /**
     * Overwrites all four vision columns at once, so passing null for the model clears any earlier
     * model. Returns 0 for an unknown id.
     */
    fun updateVisionAnalysis(
        attachmentId: String,
        status: VisionAnalysisStatus,
        modelId: String?,
        modelName: String?,
        isLocal: Boolean?,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE attachment SET vision_status = ?, vision_model_id = ?, vision_model_name = ?, vision_is_local = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, status.name); ps.setString(2, modelId); ps.setString(3, modelName)
            // Maps a tri-state value: null stores NULL, true stores 1 and false stores 0.
            ps.setObject(4, isLocal?.let { if (it) 1 else 0 }); ps.setString(5, attachmentId)
            ps.executeUpdate()
        }
    }

    private fun list(sql: String, vararg params: String): List<AttachmentDto> = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // Collects every matching row in query order; no match gives an empty list.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so each nullable integer is followed by a wasNull check. A
     * NULL vision_status gives a null status rather than a valueOf failure.
     */
    private fun row(rs: ResultSet) = AttachmentDto(
        id = rs.getString("id"),
        conversationId = rs.getString("conversation_id"),
        messageId = rs.getString("message_id"),
        kind = AttachmentKindDto.valueOf(rs.getString("kind")),
        fileName = rs.getString("file_name"),
        mimeType = rs.getString("mime_type"),
        sizeBytes = rs.getLong("size_bytes"),
        sha256 = rs.getString("sha256"),
        widthPx = rs.getInt("width_px").takeIf { !rs.wasNull() },
        heightPx = rs.getInt("height_px").takeIf { !rs.wasNull() },
        hasThumbnail = rs.getInt("has_thumbnail") == 1,
        state = AttachmentStateDto.valueOf(rs.getString("state")),
        createdAt = Instant.parse(rs.getString("created_at")),
        visionAnalysisStatus = rs.getString("vision_status")?.let(VisionAnalysisStatus::valueOf),
        visionModelId = rs.getString("vision_model_id"),
        visionModelName = rs.getString("vision_model_name"),
        visionIsLocal = rs.getInt("vision_is_local").takeIf { !rs.wasNull() }?.let { it == 1 },
    )
}
