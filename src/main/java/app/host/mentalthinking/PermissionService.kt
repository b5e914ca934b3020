package app.host.mentalthinking

import app.host.persistence.MentalThinkingPermissionRepository
import app.shared.contracts.http.GrantPermissionRequest
import app.shared.contracts.http.MentalThinkingPermissionCapabilityDto
import app.shared.contracts.http.MentalThinkingPermissionDto
import app.shared.contracts.http.MentalThinkingRecordDto
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Evaluates access control for Mental Thinking records.
 *
 * The permission model is **default-deny**: an agent can only read or write a
 * record when there is an explicit [MentalThinkingPermissionDto] row granting
 * the required capability.
 *
 * Capabilities:
 * - NO_ACCESS — explicitly blocks everything (overrides all grants).
 * - PROPOSE_ONLY — may read shared or same-workspace records, but cannot write directly.
 * - AGENT_PRIVATE_READ_WRITE — can read/write records owned by the agent.
 * - SHARED_READ_ONLY / SHARED_READ_WRITE — read/write shared (non-workspace-
 *   scoped) records.
 * - WORKSPACE_READ_ONLY / WORKSPACE_READ_WRITE — read/write records whose
 *   `workspaceId` matches the permission's `workspaceId`.
 */
class PermissionService(private val permissionRepository: MentalThinkingPermissionRepository) {

    // ------------------------------------------------------------------
    // Access checks
    // ------------------------------------------------------------------

    /** Returns true when [agentId] may read [record]. */
    fun canRead(agentId: String, record: MentalThinkingRecordDto): Boolean {
        val perms = permissionRepository.listForAgent(agentId)
        // No grants means denial; access is never assumed.
        if (perms.isEmpty()) return false

        // Explicit NO_ACCESS overrides everything.
        if (perms.any { it.capability == MentalThinkingPermissionCapabilityDto.NO_ACCESS }) {
            return false
        }

        // A record is readable if any single grant allows it; grants never combine, so each one
        // must pass both its record restriction and its capability rule on its own.
        return perms.any { perm ->
            // Check restrictedRecordIds: if set, only those records.
            if (perm.restrictedRecordIds.isNotEmpty() &&
                record.id !in perm.restrictedRecordIds
            ) {
                return@any false
            }
            when (perm.capability) {
                MentalThinkingPermissionCapabilityDto.AGENT_PRIVATE_READ_WRITE ->
                    record.owner == agentId
                MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY,
                MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE ->
                    record.workspaceId == null
                MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_ONLY,
                MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE ->
                    perm.workspaceId == record.workspaceId
                MentalThinkingPermissionCapabilityDto.PROPOSE_ONLY -> {
                    // Readable when the record is shared or in the permission's workspace.
                    record.workspaceId == null || perm.workspaceId == record.workspaceId
                }
                MentalThinkingPermissionCapabilityDto.NO_ACCESS -> false
            }
        }
    }

    /** Returns true when [agentId] may write the record [recordId] in [recordWorkspaceId]. */
    fun canWrite(agentId: String, recordWorkspaceId: String?, recordOwner: String? = null, recordId: String? = null): Boolean {
        val perms = permissionRepository.listForAgent(agentId)
        if (perms.isEmpty()) return false

        if (perms.any { it.capability == MentalThinkingPermissionCapabilityDto.NO_ACCESS }) {
            return false
        }

        // As in canRead, a grant restricted to record ids allows writes to those records only.
        return perms.any { perm ->
            if (perm.restrictedRecordIds.isNotEmpty() && recordId !in perm.restrictedRecordIds) {
                return@any false
            }
            when (perm.capability) {
                MentalThinkingPermissionCapabilityDto.AGENT_PRIVATE_READ_WRITE ->
                    recordOwner == agentId
                MentalThinkingPermissionCapabilityDto.SHARED_READ_WRITE ->
                    recordWorkspaceId == null
                MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_WRITE ->
                    perm.workspaceId == recordWorkspaceId
                // Read-only and propose-only capabilities never allow a write.
                MentalThinkingPermissionCapabilityDto.PROPOSE_ONLY,
                MentalThinkingPermissionCapabilityDto.SHARED_READ_ONLY,
                MentalThinkingPermissionCapabilityDto.WORKSPACE_READ_ONLY,
                MentalThinkingPermissionCapabilityDto.NO_ACCESS -> false
            }
        }
    }

    // ------------------------------------------------------------------
    // Permission management
    // ------------------------------------------------------------------

    fun grant(req: GrantPermissionRequest, grantedBy: String): MentalThinkingPermissionDto {
        val now = Clock.System.now()
        val permission = MentalThinkingPermissionDto(
            id = "mtp-${UUID.randomUUID()}",
            agentId = req.agentId,
            capability = req.capability,
            workspaceId = req.workspaceId,
            restrictedRecordIds = req.restrictedRecordIds,
            grantedAt = now,
            grantedBy = grantedBy
        )
        permissionRepository.insert(permission)
        return permission
    }

    /**
     * Revocation is by agent and workspace, so it affects every grant of that agent in the
     * workspace, whatever its capability.
     */
    fun revoke(agentId: String, workspaceId: String?) {
        permissionRepository.revoke(agentId, workspaceId, Clock.System.now())
    }

    fun listAll(): List<MentalThinkingPermissionDto> = permissionRepository.listAllActive()

    fun listForAgent(agentId: String): List<MentalThinkingPermissionDto> =
        permissionRepository.listForAgent(agentId)
}
