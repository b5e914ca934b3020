/*
 * Stores and reads worktree registrations in one worktree table through plain JDBC statements,
 * each prepared inside db.withConnection and closed by use. A row starts in REQUESTED status from
 * insert, later gets its branch, base and head commits from recordIdentity, and changes status
 * through updateStatus. The two delivery-owner methods are compare-and-set updates: they change
 * the row only while its session, branch, head and status still match what the caller expects, and
 * throw otherwise. Every write stamps updated_at with the current instant, and the list queries
 * sort by that column.
 */
package app.host.persistence

import app.shared.contracts.http.WorktreeDto
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto
import kotlinx.datetime.Clock

@Suppress("LongParameterList")
class WorktreeRepository(private val db: Database) {
    /**
     * The row is created without base_sha or current_head, which stay unset until recordIdentity
     * runs; the dirty and count columns are not named in the SQL, so they take whatever the table
     * supplies.
     */
    fun insert(
        id: String,
        repositoryId: String,
        branch: String,
        canonicalPath: String,
        baseBranch: String?,
        sessionId: String?,
        agentRunId: String?,
        retention: WorktreeRetentionDto,
    ) {
        db.withConnection { connection ->
            val now = Clock.System.now().toString()
            connection.prepareStatement(
                """INSERT INTO worktree(
                id, repository_id, session_id, agent_run_id, branch, canonical_path,
                base_branch, status, retention, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)""",
            ).use {
                it.setString(1, id)
                it.setString(2, repositoryId)
                it.setString(3, sessionId)
                it.setString(4, agentRunId)
                it.setString(5, branch)
                it.setString(6, canonicalPath)
                it.setString(7, baseBranch)
                // Every new registration begins as REQUESTED, whatever retention is passed in.
                it.setString(8, "REQUESTED")
                it.setString(9, retention.name)
                // The same instant text fills created_at and updated_at, so a fresh row has both
                // equal.
                it.setString(10, now)
                it.setString(11, now)
                it.executeUpdate()
            }
        }
    }

    /**
     * The affected-row count is not checked, so an unknown id changes nothing and the method
     * returns normally.
     */
    fun updateStatus(id: String, status: WorktreeStatusDto) {
        db.withConnection { connection ->
            connection.prepareStatement("UPDATE worktree SET status = ?, updated_at = ? WHERE id = ?").use {
                it.setString(1, status.name)
                it.setString(2, Clock.System.now().toString())
                it.setString(3, id)
                it.executeUpdate()
            }
        }
    }

    fun recordIdentity(id: String, branch: String, baseSha: String, currentHead: String) {
        db.withConnection { connection ->
            connection.prepareStatement(
                "UPDATE worktree SET branch = ?, base_sha = ?, current_head = ?, updated_at = ? WHERE id = ?",
            ).use { statement ->
                statement.setString(1, branch)
                statement.setString(2, baseSha)
                statement.setString(3, currentHead)
                statement.setString(4, Clock.System.now().toString())
                statement.setString(5, id)
                // Exactly one row must match the id; zero updated rows raises
                // IllegalStateException instead of silently losing the identity.
                check(statement.executeUpdate() == 1) { "Registered worktree disappeared" }
            }
        }
    }

    /**
     * The update succeeds only if the row still has previousSessionId, previousBranch and a
     * current_head equal to head, and is not ARCHIVED or REMOVED. It then hands the row to
     * sessionId, renames its branch, clears agent_run_id and marks it ACTIVE.
     */
    internal fun bindDeliveryOwner(
        id: String,
        previousSessionId: String?,
        previousBranch: String,
        branch: String,
        head: String,
        sessionId: String,
    ) {
        db.withConnection { connection ->
            // The previous owner matches when both session ids are equal or both are null.
            connection.prepareStatement(
                """UPDATE worktree SET session_id = ?, agent_run_id = NULL, branch = ?, base_sha = ?,
               current_head = ?, status = 'ACTIVE', updated_at = ?
               WHERE id = ? AND (session_id = ? OR (session_id IS NULL AND ? IS NULL))
               AND branch = ? AND current_head = ? AND status NOT IN ('ARCHIVED', 'REMOVED')""",
            ).use { statement ->
                statement.setString(1, sessionId)
                statement.setString(2, branch)
                statement.setString(3, head)
                // head becomes the new base_sha and stays the current_head, so after binding the
                // worktree records no commits beyond its base. For example, previousBranch "work",
                // head "abc" and branch "deliver" leave branch "deliver", base_sha "abc" and
                // current_head "abc".
                statement.setString(4, head)
                statement.setString(5, Clock.System.now().toString())
                statement.setString(6, id)
                statement.setString(7, previousSessionId)
                statement.setString(8, previousSessionId)
                statement.setString(9, previousBranch)
                statement.setString(10, head)
                // Any mismatch in owner, branch, head or status leaves zero rows updated and
                // throws IllegalStateException.
                check(statement.executeUpdate() == 1) { "Selected delivery registration owner changed" }
            }
        }
    }

    /**
     * The require compares the whole DTO returned by find with expected, so any difference throws
     * IllegalArgumentException before anything is written.
     */
    internal fun transferDeliveryOwner(expected: WorktreeDto, sessionId: String) {
        db.withConnection { connection ->
            require(find(expected.id) == expected) {
                "Preserved delivery registration changed before owner transfer"
            }
            // The SQL repeats the owner, branch and head checks, so a change between the find and
            // this update still makes it refuse. Unlike bindDeliveryOwner it has no IS NULL
            // branch, so an expected sessionId of null matches no row and the check below throws.
            connection.prepareStatement(
                """UPDATE worktree SET session_id = ?, updated_at = ?
               WHERE id = ? AND session_id = ? AND branch = ? AND current_head = ?
               AND status NOT IN ('ARCHIVED', 'REMOVED')""",
            ).use { statement ->
                statement.setString(1, sessionId)
                statement.setString(2, Clock.System.now().toString())
                statement.setString(3, expected.id)
                statement.setString(4, expected.sessionId)
                statement.setString(5, expected.branch)
                statement.setString(6, expected.currentHead)
                check(statement.executeUpdate() == 1) { "Exact delivery owner transfer was refused" }
            }
        }
    }

    /**
     * Returns every registration, most recently updated first; the sort compares the stored
     * instant text.
     */
    fun list(): List<WorktreeDto> = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT id, repository_id, session_id, agent_run_id, branch, canonical_path,
               base_branch, base_sha, current_head, status, retention, dirty,
               untracked_file_count, modified_file_count, active_claim_count, created_at, updated_at
               FROM worktree ORDER BY updated_at DESC""",
        ).use { statement ->
            statement.executeQuery().use { result ->
                buildList {
                    // Each row is mapped by toWorktreeDto in query order, and an empty table gives
                    // an empty list.
                    while (result.next()) add(result.toWorktreeDto())
                }
            }
        }
    }

    /**
     * Uses the same columns and order as list, limited to rows owned by sessionId; rows without a
     * session never match.
     */
    fun listForSession(sessionId: String): List<WorktreeDto> = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT id, repository_id, session_id, agent_run_id, branch, canonical_path,
               base_branch, base_sha, current_head, status, retention, dirty,
               untracked_file_count, modified_file_count, active_claim_count, created_at, updated_at
               FROM worktree WHERE session_id = ? ORDER BY updated_at DESC""",
        ).use { statement ->
            statement.setString(1, sessionId)
            statement.executeQuery().use { result ->
                buildList {
                    while (result.next()) add(result.toWorktreeDto())
                }
            }
        }
    }

    /**
     * Returns null when no row has the id; otherwise the first row is mapped the same way as in
     * list.
     */
    fun find(id: String): WorktreeDto? = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT id, repository_id, session_id, agent_run_id, branch, canonical_path,
               base_branch, base_sha, current_head, status, retention, dirty,
               untracked_file_count, modified_file_count, active_claim_count, created_at, updated_at
               FROM worktree WHERE id = ?""",
        ).use { statement ->
            statement.setString(1, id)
            statement.executeQuery().use { result -> if (result.next()) result.toWorktreeDto() else null }
        }
    }
}
