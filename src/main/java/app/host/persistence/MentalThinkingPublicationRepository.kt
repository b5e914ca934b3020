/*
 * Stores and reads publication approval rows in the mt_publication_approval table, using prepared
 * statements on a connection from Database.withConnection. insert writes a whole row, decide later
 * overwrites its decision fields, and listForRecord reads rows back newest first. States are
 * stored by enum name and instants as strings, so reading depends on the formats these writers
 * produce.
 */
package app.host.persistence

import app.shared.contracts.http.PublicationApprovalDto
import app.shared.contracts.http.PublicationApprovalStateDto
import kotlinx.datetime.Instant

class MentalThinkingPublicationRepository(private val db: Database) {
    fun insert(approval: PublicationApprovalDto) {
        db.withConnection { c -> c.prepareStatement("""INSERT INTO mt_publication_approval(
                id, record_id, publication_kind, source_type, source_id, requested_by,
                state, decided_by, reason, created_at, decided_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
            ps.setString(1,approval.id); ps.setString(2,approval.recordId); ps.setString(3,approval.publicationKind)
            ps.setString(4,approval.sourceType); ps.setString(5,approval.sourceId); ps.setString(6,approval.requestedBy)
            ps.setString(7,approval.state.name); ps.setString(8,approval.decidedBy); ps.setString(9,approval.reason)
            // A null decidedAt is bound as SQL NULL, which marks a request that has not been
            // decided yet.
            ps.setString(10,approval.createdAt.toString()); ps.setString(11,approval.decidedAt?.toString()); ps.executeUpdate()
        } }
    }

    fun listForRecord(recordId: String): List<PublicationApprovalDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM mt_publication_approval WHERE record_id = ? ORDER BY created_at DESC").use { ps ->
            ps.setString(1, recordId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(PublicationApprovalDto(
                        id = rs.getString("id"), recordId = rs.getString("record_id"),
                        publicationKind = rs.getString("publication_kind"),
                        sourceType = rs.getString("source_type"), sourceId = rs.getString("source_id"),
                        requestedBy = rs.getString("requested_by"),
                        state = PublicationApprovalStateDto.valueOf(rs.getString("state")),
                        decidedBy = rs.getString("decided_by"), reason = rs.getString("reason"),
                        createdAt = Instant.parse(rs.getString("created_at")),
                        decidedAt = rs.getString("decided_at")?.let { Instant.parse(it) },
                    ))
                }
            }
        }
    }

    /**
     * decide overwrites state, decider, reason and time whatever the row's current state. The
     * result of executeUpdate is ignored, so an unknown id changes no rows without any error.
     */
    fun decide(id: String, state: PublicationApprovalStateDto, decidedBy: String, reason: String?, now: Instant) {
        db.withConnection { c -> c.prepareStatement("UPDATE mt_publication_approval SET state=?, decided_by=?, reason=?, decided_at=? WHERE id=?").use { ps ->
            ps.setString(1,state.name); ps.setString(2,decidedBy); ps.setString(3,reason); ps.setString(4,now.toString()); ps.setString(5,id); ps.executeUpdate()
        } }
    }
}
