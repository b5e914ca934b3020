/*
 * Stores scope claims in SQL tables and enforces one active writer per repository for serialized
 * writer turns. The read methods map rows through toScopeClaimDto. coordinateRepository runs an
 * action inside db.transaction after a no-op registry update, so the admission checks and writes
 * that follow run under that lock. activateSerializedWriter and transferSerializedWriter both run
 * inside it. Each checks that no conflicting writer is active, inserts a REQUESTED row with "[]"
 * paths, and then promotes it to ACTIVE with its path list.
 */
package app.host.persistence

import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class ScopeClaimRepository(private val db: Database) {
    /**
     * Returns the action's result as the transaction's result. A null repositoryId touches every
     * registry row and accepts any row count. A non-null id must match exactly one registry row.
     */
    internal fun <T> coordinateRepository(
        repositoryId: String?,
        action: () -> T
    ): T = db.transaction { c ->
        // No-op write that takes the write lock before the action runs
        val update = c.prepareStatement(
            "UPDATE repository_registry SET updated_at = updated_at" +
                (if (repositoryId == null) "" else " WHERE id = ?")
        )
        update.use { statement ->
            if (repositoryId != null) statement.setString(1, repositoryId)
            val changed = statement.executeUpdate()
            // For example, an unregistered id updates 0 rows, so this throws IllegalStateException
            // before the action runs.
            check(repositoryId == null || changed == 1) {
                "Scope coordination requires a registered repository"
            }
        }
        action()
    }

    /**
     * Returns null when no worktree row has this id.
     */
    internal fun repositoryForWorktree(worktreeId: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT repository_id FROM worktree WHERE id = ?").use { statement ->
            statement.setString(1, worktreeId)
            statement.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /**
     * Selects active claims bound to the repository directly, plus claims with no repository that
     * point at one of its worktrees. Both placeholders take the same id.
     */
    internal fun activeForRepository(repositoryId: String): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE status = 'ACTIVE' AND (repository_id = ? OR
               (repository_id IS NULL AND worktree_id IN (SELECT id FROM worktree WHERE repository_id = ?)))"""
        ).use { statement ->
            statement.setString(1, repositoryId)
            statement.setString(2, repositoryId)
            statement.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toScopeClaimDto()) }
            }
        }
    }

    /**
     * Selects active claims bound to neither a repository nor a worktree, leaving out SHARED_READ.
     * Any such claim blocks writer admission in both serialized-writer flows.
     */
    internal fun activeUnboundWriters(): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE status = 'ACTIVE' AND repository_id IS NULL AND worktree_id IS NULL
               AND claim_mode <> 'SHARED_READ'"""
        ).use { statement ->
            statement.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toScopeClaimDto()) } }
        }
    }

    /**
     * Selects serialized-writer claims across all repositories, matched only by the reason prefix.
     */
    internal fun activeSerializedWriters(): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE status = 'ACTIVE' AND reason LIKE 'SERIALIZED_WRITER_TURN:%'""",
        ).use { statement ->
            statement.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toScopeClaimDto()) } }
        }
    }

    /**
     * Activates an exclusive directory claim for one writer turn, or accepts an exact replay of
     * one that is already active. bind is called in both cases, so callers can attach their own
     * state inside the same coordinated action.
     */
    internal fun activateSerializedWriter(
        id: String,
        owner: String,
        sessionId: String,
        repositoryId: String,
        worktreeId: String,
        canonicalPath: String,
        scopePaths: List<String>,
        turnId: String,
        bind: () -> Unit = {}
    ) {
        coordinateRepository(repositoryId) {
        // The id == id exception lets a replay of this same active claim pass admission. Any other
        // active non-read claim in the repository fails it.
        check(
            activeUnboundWriters().isEmpty() &&
                activeForRepository(repositoryId).all { it.claimMode == ClaimModeDto.SHARED_READ || it.id == id }
        ) { "An active repository or unbound writer claim prevents writer admission" }
        val prior = find(id)
        if (prior != null) {
            // A replay must match every stored field. For example, the same id with a different
            // turnId gives a different reason, which throws IllegalArgumentException instead of
            // renewing the claim.
            require(
                prior.status == ScopeClaimStatusDto.ACTIVE && prior.agentRunId == owner &&
                    prior.sessionId == sessionId && prior.repositoryId == repositoryId &&
                    prior.worktreeId == worktreeId && prior.canonicalPath == canonicalPath &&
                    prior.resolvedPaths == scopePaths &&
                    prior.reason == "SERIALIZED_WRITER_TURN:$turnId"
            ) { "Serialized writer replay cannot adopt or renew another claim" }
            bind()
            return@coordinateRepository
        }
        // bind runs before the insert, so if bind throws, no row is written by this call.
        bind()
        // insert always stores REQUESTED with empty paths. The update below is what makes the
        // claim ACTIVE with scopePaths.
        insert(
            id, owner, sessionId, repositoryId, worktreeId, ClaimTypeDto.DIRECTORY,
            ClaimModeDto.EXCLUSIVE_WRITE, canonicalPath, "SERIALIZED_WRITER_TURN:$turnId"
        )
        db.withConnection { c ->
            val statement = c.prepareStatement(
                "UPDATE scope_claim SET resolved_paths = ?, status = 'ACTIVE' WHERE id = ?",
            )
            statement.use {
                // The paths are stored as a JSON string list encoded with gitSessionJson. Replays
                // compare them against resolvedPaths as read back by toScopeClaimDto.
                it.setString(1, gitSessionJson.encodeToString(ListSerializer(String.serializer()), scopePaths))
                it.setString(2, id)
                check(it.executeUpdate() == 1) { "Serialized writer claim disappeared" }
            }
        }
        }
    }

    /**
     * Moves a serialized writer obligation from claim id to recipientClaimId under a new session,
     * keeping type, mode, path, paths and reason. A repeated call after a completed move takes the
     * RELEASED branch and returns the existing recipient without writing.
     */
    internal fun transferSerializedWriter(
        id: String,
        owner: String,
        sessionId: String,
        repositoryId: String,
        worktreeId: String,
        recipientClaimId: String,
        recipientSessionId: String,
        bind: () -> Unit,
        verifyPreservation: () -> Unit
    ): ScopeClaimDto = coordinateRepository(repositoryId) {
        val prior = checkNotNull(find(id)) { "The original serialized writer claim is missing" }
        // The recipient must differ from the original in both claim id and session id.
        require(
            prior.agentRunId == owner && prior.sessionId == sessionId &&
                prior.repositoryId == repositoryId && prior.worktreeId == worktreeId &&
                prior.claimMode == ClaimModeDto.EXCLUSIVE_WRITE &&
                prior.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true &&
                prior.resolvedPaths.isNotEmpty() &&
                recipientClaimId != id && recipientSessionId != sessionId
        ) { "An acknowledged transfer must retain its exact original writer obligation" }
        check(
            activeUnboundWriters().isEmpty() &&
                activeForRepository(repositoryId).all {
                    // The single allowed non-read claim depends on progress. Before the move it is
                    // the original id. After a completed move, when the prior is RELEASED, it is
                    // the recipient.
                    it.claimMode == ClaimModeDto.SHARED_READ ||
                        it.id == if (prior.status == ScopeClaimStatusDto.RELEASED) {
                            recipientClaimId
                        } else {
                            id
                        }
                }
        ) { "Writer child claims or another repository writer prevent owner transfer" }
        val recipient = find(recipientClaimId)
        if (prior.status == ScopeClaimStatusDto.RELEASED) {
            // The recipient must be an active, field-for-field copy of the prior obligation.
            // Otherwise a released claim could be used to adopt an unrelated one.
            require(
                recipient != null && recipient.status == ScopeClaimStatusDto.ACTIVE &&
                    recipient.sessionId == recipientSessionId && recipient.agentRunId == prior.agentRunId &&
                    recipient.repositoryId == prior.repositoryId && recipient.worktreeId == prior.worktreeId &&
                    recipient.claimType == prior.claimType && recipient.claimMode == prior.claimMode &&
                    recipient.canonicalPath == prior.canonicalPath &&
                    recipient.resolvedPaths == prior.resolvedPaths && recipient.reason == prior.reason
            ) { "Interrupted writer transfer cannot adopt another owner" }
            verifyPreservation()
            return@coordinateRepository recipient
        }
        // Reached only when the prior is not RELEASED. For example, an ACTIVE prior with an
        // existing recipient row throws here.
        require(prior.status == ScopeClaimStatusDto.ACTIVE && recipient == null) {
            "Writer ownership transfer is single-use"
        }

        bind()
        // The prior is released before the recipient is activated, so the two are never ACTIVE at
        // the same time.
        updateStatus(id, ScopeClaimStatusDto.RELEASED)
        // owner is passed as the recipient's agent run, so ownership stays with the same agent run
        // and only the session changes.
        insert(
            recipientClaimId, owner, recipientSessionId, repositoryId, worktreeId,
            prior.claimType, prior.claimMode, prior.canonicalPath, prior.reason
        )
        db.withConnection { c ->
            val statement = c.prepareStatement(
                "UPDATE scope_claim SET resolved_paths = ?, status = 'ACTIVE' WHERE id = ?",
            )
            statement.use {
                it.setString(1, gitSessionJson.encodeToString(ListSerializer(String.serializer()), prior.resolvedPaths))
                it.setString(2, recipientClaimId)
                check(it.executeUpdate() == 1) { "Receiving serialized writer claim disappeared" }
            }
        }
        // verifyPreservation runs after all writes inside the coordinated action, so an exception
        // from it ends the action before the recipient is returned.
        verifyPreservation()
        // Re-reads the row so the returned claim carries the ACTIVE status and paths just written.
        checkNotNull(find(recipientClaimId))
    }

    /**
     * Every inserted row starts REQUESTED with "[]" paths and created_at set to the current
     * instant's string form. Heartbeat and expiry columns are left unset.
     */
    fun insert(
        id: String, agentRunId: String, sessionId: String?, repositoryId: String?, worktreeId: String?,
        claimType: ClaimTypeDto, claimMode: ClaimModeDto, canonicalPath: String, reason: String?
    ): Unit = db.withConnection { c ->
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO scope_claim(
                id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
                canonical_path, resolved_paths, reason, status, created_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, id); ps.setString(2, agentRunId); ps.setString(3, sessionId); ps.setString(4, repositoryId)
            ps.setString(5, worktreeId); ps.setString(6, claimType.name); ps.setString(7, claimMode.name)
            ps.setString(8, canonicalPath); ps.setString(9, "[]"); ps.setString(10, reason)
            ps.setString(11, "REQUESTED"); ps.setString(12, now)
            ps.executeUpdate()
        }
    }

    /**
     * The affected row count is not checked, so an unknown id changes nothing and raises nothing.
     */
    fun updateStatus(id: String, status: ScopeClaimStatusDto): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE scope_claim SET status = ? WHERE id = ?").use { ps ->
            ps.setString(1, status.name); ps.setString(2, id); ps.executeUpdate()
        }
    }

    /**
     * Returns claims of every status that reference this worktree.
     */
    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE worktree_id = ?"""
        ).use { ps ->
            ps.setString(1, worktreeId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toScopeClaimDto()) } }
        }
    }

    /**
     * Matches active claims that overlap the path. A '/' on either side matches everything;
     * otherwise it matches an equal path, a claim below the path, or a claim above it. For
     * example, /a/b matches /a, /a/b and /a/b/c but not /a/bc, because each prefix test adds a
     * trailing '/'.
     */
    fun findActiveForPath(canonicalPath: String): List<ScopeClaimDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE status = 'ACTIVE' AND
               (canonical_path = '/' OR ? = '/' OR canonical_path = ? OR
               substr(canonical_path, 1, length(?) + 1) = ? || '/' OR
               substr(?, 1, length(canonical_path) + 1) = canonical_path || '/')"""
        ).use { ps ->
            ps.setString(1, canonicalPath)
            ps.setString(2, canonicalPath)
            ps.setString(3, canonicalPath)
            ps.setString(4, canonicalPath)
            ps.setString(5, canonicalPath)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toScopeClaimDto()) } }
        }
    }

    /**
     * Returns the claim in any status, or null when no row has this id.
     */
    fun find(id: String): ScopeClaimDto? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT id, agent_run_id, session_id, repository_id, worktree_id, claim_type, claim_mode,
               canonical_path, resolved_paths, reason, status, last_heartbeat_at, expires_at, created_at
               FROM scope_claim WHERE id = ?"""
        ).use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toScopeClaimDto() else null }
        }
    }
}
