/*
 * Tracks one row per commit attempt in commit_checkpoint. insert records the session, worktree,
 * branch and head_before ahead of a commit, and markCommitted later fills commit_sha, head_after
 * and completed_at on the same id. The reads send each result row through toCheckpointDto, and
 * both queries select the same columns in the same order. Timestamps are system-clock instants
 * written as strings.
 */
package app.host.persistence

import app.shared.contracts.http.CommitCheckpointDto
import kotlinx.datetime.Clock

/**
 * JDBC operations on the {@code commit_checkpoint} table. Records
 * head_before / head_after around commits.
 */
class CommitCheckpointRepository(private val db: Database) {

    fun insert(
        id: String,
        sessionId: String,
        worktreeId: String?,
        branch: String?,
        headBefore: String?,
        reason: String,
    ) {
        // Only the creation columns are written here; commit_sha, head_after, completed_at,
        // approval_request_id, approved and pushed are left unset by this statement.
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            c.prepareStatement(
                """INSERT INTO commit_checkpoint(
                id, session_id, worktree_id, branch, head_before, checkpoint_reason, created_at
            ) VALUES(?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, sessionId)
                ps.setString(3, worktreeId)
                ps.setString(4, branch)
                ps.setString(5, headBefore)
                ps.setString(6, reason)
                ps.setString(7, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Needs a row already created by insert with the same id. For an unknown id the update matches
     * zero rows, and because the count is discarded, the call returns without any sign of it.
     */
    fun markCommitted(id: String, sha: String, headAfter: String) {
        db.withConnection { c ->
            c.prepareStatement(
                """UPDATE commit_checkpoint
            SET commit_sha = ?, head_after = ?, completed_at = ? WHERE id = ?""",
            ).use { ps ->
                ps.setString(1, sha)
                ps.setString(2, headAfter)
                // completed_at records when the commit was marked, separate from the created_at
                // that insert set.
                ps.setString(3, Clock.System.now().toString())
                ps.setString(4, id)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Lists checkpoints newest first by the created_at text; an unknown session gives an empty
     * list.
     */
    fun listForSession(sessionId: String): List<CommitCheckpointDto> =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT id, session_id, worktree_id, branch, head_before, head_after, commit_sha,
               checkpoint_reason, approval_request_id, approved, pushed, created_at, completed_at
               FROM commit_checkpoint WHERE session_id = ? ORDER BY created_at DESC""",
            ).use { ps ->
                ps.setString(1, sessionId)
                ps.executeQuery().use { rs ->
                    val out = mutableListOf<CommitCheckpointDto>()
                    while (rs.next()) out += rs.toCheckpointDto()
                    out
                }
            }
        }

    /**
     * Selects by primary id and returns null when no row matches.
     */
    fun find(id: String): CommitCheckpointDto? =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT id, session_id, worktree_id, branch, head_before, head_after, commit_sha,
               checkpoint_reason, approval_request_id, approved, pushed, created_at, completed_at
               FROM commit_checkpoint WHERE id = ?""",
            ).use { ps ->
                ps.setString(1, id)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.toCheckpointDto() else null
                }
            }
        }
}
