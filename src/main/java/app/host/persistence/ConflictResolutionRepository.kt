/*
 * Stores and reads conflict resolution rows in the conflict_resolution table with JDBC prepared
 * statements run inside db.withConnection. insert opens a row in REQUESTED state,
 * setProposedResolution records proposal text and moves it to PROPOSED, and updateState sets any
 * state, stamping resolved_at for terminal ones. listForWorktree and find select the same ten
 * columns and map each row with toConflictDto. Timestamps are stored as the ISO-8601 text of
 * Clock.System.now().
 */
package app.host.persistence

import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import kotlinx.datetime.Clock

class ConflictResolutionRepository(private val db: Database) {
    fun insert(
        id: String,
        sessionId: String?,
        worktreeId: String?,
        claimIdA: String,
        claimIdB: String,
        path: String,
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The state is fixed to REQUESTED, and proposed_resolution and resolved_at are not listed,
        // so they take the table's defaults.
        c.prepareStatement(
            """INSERT INTO conflict_resolution(
                id, session_id, worktree_id, claim_id_a, claim_id_b, path, state, created_at
            ) VALUES(?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, sessionId); ps.setString(3, worktreeId)
            ps.setString(4, claimIdA); ps.setString(5, claimIdB); ps.setString(6, path)
            ps.setString(7, "REQUESTED"); ps.setString(8, now)
            ps.executeUpdate()
        }
    }

    /**
     * Rows come back newest first by comparing created_at text. An unknown worktree gives an empty
     * list, and rows with a null worktree_id never match the equality test.
     */
    fun listForWorktree(worktreeId: String): List<ConflictResolutionDto> = db.withConnection { c ->
        c.prepareStatement("""SELECT id, session_id, worktree_id, claim_id_a, claim_id_b, path,
               proposed_resolution, state, created_at, resolved_at
               FROM conflict_resolution WHERE worktree_id = ? ORDER BY created_at DESC""").use { ps ->
            ps.setString(1, worktreeId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toConflictDto()) }
            }
        }
    }

    fun find(id: String): ConflictResolutionDto? = db.withConnection { c ->
        c.prepareStatement("""SELECT id, session_id, worktree_id, claim_id_a, claim_id_b, path,
               proposed_resolution, state, created_at, resolved_at
               FROM conflict_resolution WHERE id = ?""").use { ps ->
            ps.setString(1, id)
            // Only the first matching row is read, and null is returned when the id is absent.
            ps.executeQuery().use { rs -> if (rs.next()) rs.toConflictDto() else null }
        }
    }

    fun updateState(id: String, state: ConflictResolutionStateDto): Unit = db.withConnection { c ->
        // Terminal states record a resolution time; other states keep the existing one.
        val now = if (state == ConflictResolutionStateDto.RESOLVED || state == ConflictResolutionStateDto.SUPERSEDED
                   || state == ConflictResolutionStateDto.CANCELLED || state == ConflictResolutionStateDto.FAILED)
            Clock.System.now().toString() else null
        // Setting RESOLVED on a row already FAILED replaces its earlier resolved_at, because
        // COALESCE takes the new non-null time.
        c.prepareStatement("UPDATE conflict_resolution SET state = ?, resolved_at = COALESCE(?, resolved_at) WHERE id = ?").use { ps ->
            ps.setString(1, state.name); ps.setString(2, now); ps.setString(3, id); ps.executeUpdate()
        }
    }

    /**
     * Any earlier proposal is overwritten and the state becomes PROPOSED whatever it was before,
     * while resolved_at is left unchanged.
     */
    fun setProposedResolution(id: String, proposal: String): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE conflict_resolution SET proposed_resolution = ?, state = ? WHERE id = ?").use { ps ->
            ps.setString(1, proposal); ps.setString(2, "PROPOSED"); ps.setString(3, id); ps.executeUpdate()
        }
    }
}
