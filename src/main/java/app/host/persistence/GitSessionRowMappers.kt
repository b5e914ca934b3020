/*
 * Maps the current row of a JDBC ResultSet into the shared HTTP DTOs for repositories, worktrees,
 * scope claims, tool executions, approvals, commit checkpoints and conflicts. The caller must
 * already have moved the cursor onto a row, since each mapper only reads named columns. Timestamps
 * are stored as ISO-8601 text and parsed with Instant.parse, and enum columns go through valueOf,
 * which throws on unknown text except in the retention helper. JSON columns are decoded with the
 * shared gitSessionJson.
 */
package app.host.persistence

import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import app.shared.contracts.http.PermissionDecisionDto
import app.shared.contracts.http.RepositoryDto
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.ToolExecutionDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.WorktreeDto
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto

import java.sql.ResultSet
import java.util.UUID

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * One Json configuration shared by every mapper here, so JSON columns are always decoded with the
 * same settings.
 */
internal val gitSessionJson =
        Json {
            // Values equal to their defaults are still written when encoding, so serialized output
            // lists every property.
            encodeDefaults = true
            // Keys in stored JSON that the target class lacks are skipped instead of failing the
            // decode.
            ignoreUnknownKeys = true
        }

/**
 * The registered_at column must hold non-null ISO-8601 text. The final constructor argument is
 * always null when a repository comes from this mapper.
 */
internal fun ResultSet.toRepositoryDto(): RepositoryDto = RepositoryDto(getString("id"), getString("canonical_path"), getString("display_name"), getString("remote_url"), getString("default_branch"), Instant.parse(getString("registered_at")), null)
/**
 * The dirty flag is true only when the column holds 1. A SQL NULL reads as 0 through getInt and
 * therefore as false, and the count columns also read as 0.
 */
internal fun ResultSet.toWorktreeDto(): WorktreeDto = WorktreeDto(
    getString("id"),
    getString("repository_id"),
    getString("canonical_path"),
    getString("session_id"),
    getString("agent_run_id"),
    getString("branch"),
    getString("canonical_path"),
    getString("base_branch"),
    getString("base_sha"),
    getString("current_head"),
    WorktreeStatusDto.valueOf(getString("status")),
    worktreeRetention(getString("retention")),
    getInt("dirty") == 1,
    getInt("untracked_file_count"),
    getInt("modified_file_count"),
    getInt("active_claim_count"),
    Instant.parse(getString("created_at")),
    Instant.parse(getString("updated_at"))
)

// Unknown stored values fall back to MANUAL_ONLY.
private fun worktreeRetention(value: String): WorktreeRetentionDto =
    runCatching { WorktreeRetentionDto.valueOf(value) }
        .getOrDefault(WorktreeRetentionDto.MANUAL_ONLY)

/**
 * The resolved_paths column holds JSON, which is decoded into the constructor's parameter type.
 * The heartbeat and expiry columns may be NULL and then stay null instead of being parsed.
 */
internal fun ResultSet.toScopeClaimDto(): ScopeClaimDto = ScopeClaimDto(getString("id"), getString("agent_run_id"), getString("session_id"), getString("repository_id"), getString("worktree_id"), ClaimTypeDto.valueOf(getString("claim_type")), ClaimModeDto.valueOf(getString("claim_mode")), getString("canonical_path"), gitSessionJson.decodeFromString(getString("resolved_paths")), getString("reason"), ScopeClaimStatusDto.valueOf(getString("status")), getString("last_heartbeat_at")?.let(Instant::parse), getString("expires_at")?.let(Instant::parse), Instant.parse(getString("created_at")))
/**
 * A NULL output_json gives a null output. duration_ms is read as text and then converted with
 * toLong, so non-numeric text throws NumberFormatException.
 */
internal fun ResultSet.toToolExecutionDto(): ToolExecutionDto = ToolExecutionDto(getString("id"), getString("tool_id"), getString("tool_name"), getString("agent_run_id"), getString("session_id"), getString("worktree_id"), gitSessionJson.decodeFromString(getString("inputs_json")), getString("output_json")?.let { gitSessionJson.decodeFromString<ToolOutputDto>(it) }, PermissionDecisionDto.valueOf(getString("permission")), ToolExecutionStateDto.valueOf(getString("state")), getString("approved_by"), getString("error_category"), getString("error_message"), getString("started_at")?.let(Instant::parse), getString("completed_at")?.let(Instant::parse), getString("duration_ms")?.toLong())
/**
 * created_at is required, while decided_at and expires_at stay null until they are set.
 */
internal fun ResultSet.toApprovalDto(): ApprovalRequestDto = ApprovalRequestDto(getString("id"), getString("kind"), getString("target_id"), getString("agent_run_id"), getString("requested_by"), getString("summary"), ApprovalStateDto.valueOf(getString("state")), getString("decided_by"), getString("decision_reason"), Instant.parse(getString("created_at")), getString("decided_at")?.let(Instant::parse), getString("expires_at")?.let(Instant::parse))
/**
 * The approved and pushed flags are true only for the value 1, so NULL or 0 both read as false.
 */
internal fun ResultSet.toCheckpointDto(): CommitCheckpointDto = CommitCheckpointDto(
    getString("id"),
    getString("session_id"),
    getString("worktree_id"),
    getString("branch"),
    getString("head_before"),
    getString("head_after"),
    getString("commit_sha"),
    getString("checkpoint_reason"),
    getString("approval_request_id"),
    getInt("approved") == 1,
    getInt("pushed") == 1,
    Instant.parse(getString("created_at")),
    getString("completed_at")?.let(Instant::parse)
)

/**
 * An unknown state text makes valueOf throw, and resolved_at is null while the conflict is still
 * open.
 */
internal fun ResultSet.toConflictDto(): ConflictResolutionDto = ConflictResolutionDto(getString("id"), getString("session_id"), getString("worktree_id"), getString("claim_id_a"), getString("claim_id_b"), getString("path"), getString("proposed_resolution"), ConflictResolutionStateDto.valueOf(getString("state")), Instant.parse(getString("created_at")), getString("resolved_at")?.let(Instant::parse))

