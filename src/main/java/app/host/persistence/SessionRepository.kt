/*
 * Stores and reads session rows, taking a connection from db.withConnection for each call and
 * running one prepared statement on it. insert creates a row in CREATED status, and updateStatus
 * later rewrites the status and bumps version. list and find turn rows into SessionSummaryDto
 * objects the same way, including the needsResponse and blocked flags, which come from the status
 * text. recoverOnRestart moves every session that is still in progress to INTERRUPTED. Timestamps
 * are kotlinx Instant strings from Clock.System.now(), and list orders rows by that text.
 */
package app.host.persistence

import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import kotlinx.datetime.Clock

/**
 * Holds no state beyond the Database handle, so calls share nothing except the table itself.
 */
class SessionRepository(private val db: Database) {

    fun insert(
        id: String,
        conversationId: String?,
        instructionId: String?,
        ownerAgentId: String?,
        repositoryId: String?,
        branch: String?,
        worktreeId: String?,
        objective: String?
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO session(
                id, conversation_id, instruction_id, owner_agent_id, status, repository_id,
                branch, worktree_id, objective, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, conversationId)
            ps.setString(3, instructionId)
            ps.setString(4, ownerAgentId)
            // Every new session starts as CREATED whatever the caller passes, and any later change
            // goes through updateStatus or recoverOnRestart.
            ps.setString(5, "CREATED")
            ps.setString(6, repositoryId)
            ps.setString(7, branch)
            ps.setString(8, worktreeId)
            ps.setString(9, objective)
            // Parameters 10 and 11 both take the single `now` read above, so a new row starts with
            // equal created and updated times.
            ps.setString(10, now)
            ps.setString(11, now)
            ps.executeUpdate()
        }
    }

    /**
     * Matches by id alone, and the row count from executeUpdate is dropped, so an unknown id
     * changes nothing and raises no error.
     */
    fun updateStatus(id: String, status: SessionStatusDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE session SET status = ?, updated_at = ?, version = version + 1 WHERE id = ?").use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, Clock.System.now().toString())
            ps.setString(3, id)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the most recently changed sessions first, because insert, updateStatus and
     * recoverOnRestart all refresh updated_at.
     */
    fun list(): List<SessionSummaryDto> = db.withConnection { c ->
        c.prepareStatement("SELECT id, conversation_id, instruction_id, owner_agent_id, status, repository_id, branch, worktree_id, objective FROM session ORDER BY updated_at DESC").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // needsResponse and blocked are derived from the status, not read from
                        // columns: a row with status BLOCKED gives blocked=true and
                        // needsResponse=false. valueOf throws if the stored status is not an enum
                        // constant name.
                        add(
                            SessionSummaryDto(
                                id = rs.getString("id"),
                                conversationId = rs.getString("conversation_id"),
                                instructionId = rs.getString("instruction_id"),
                                ownerAgentId = rs.getString("owner_agent_id"),
                                status = SessionStatusDto.valueOf(rs.getString("status")),
                                repositoryId = rs.getString("repository_id"),
                                branch = rs.getString("branch"),
                                worktreeId = rs.getString("worktree_id"),
                                objective = rs.getString("objective"),
                                needsResponse = rs.getString("status") == "WAITING_FOR_USER",
                                blocked = rs.getString("status") == "BLOCKED"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null when no row has this id; otherwise it maps only the first row the cursor
     * yields.
     */
    fun find(id: String): SessionSummaryDto? = db.withConnection { c ->
        c.prepareStatement("SELECT id, conversation_id, instruction_id, owner_agent_id, status, repository_id, branch, worktree_id, objective FROM session WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                if (rs.next()) SessionSummaryDto(
                    id = rs.getString("id"),
                    conversationId = rs.getString("conversation_id"),
                    instructionId = rs.getString("instruction_id"),
                    ownerAgentId = rs.getString("owner_agent_id"),
                    status = SessionStatusDto.valueOf(rs.getString("status")),
                    repositoryId = rs.getString("repository_id"),
                    branch = rs.getString("branch"),
                    worktreeId = rs.getString("worktree_id"),
                    objective = rs.getString("objective"),
                    needsResponse = rs.getString("status") == "WAITING_FOR_USER",
                    blocked = rs.getString("status") == "BLOCKED"
                ) else null
            }
        }
    }

    /** Marks every session whose status is not in the preserved set as INTERRUPTED. Returns the updated row count. */
    fun recoverOnRestart(): Int = db.withConnection { c ->
        val preserved = setOf(
            "COMPLETED", "FAILED",
            "CANCELLED", "ARCHIVED",
            "PAUSED", "INTERRUPTED"
        )
        // Builds a quoted literal list such as 'COMPLETED','FAILED',… from the fixed set above,
        // not from caller input.
        val ph = preserved.joinToString(",") { "'$it'" }
        // A CREATED or WAITING_FOR_USER session becomes INTERRUPTED. Rows that are already
        // INTERRUPTED are in the preserved set, so their updated_at is left alone. Unlike
        // updateStatus, this does not bump version.
        c.prepareStatement("UPDATE session SET status = 'INTERRUPTED', updated_at = ? WHERE status NOT IN ($ph)").use { ps ->
            ps.setString(1, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }
}
