/*
 * Manages tenant module setup: module definitions, tenants, entitlements, connections and agent
 * assignments, all stored through the repository, and it decides whether an agent may use a module
 * capability. Records must be created in order. The tenant and module definition come first, then
 * an entitlement, then an assignment, which requires an active entitlement. Each entitlement,
 * connection and assignment write also records an audit row and broadcasts a change event. Ids
 * come from a hash of each record's natural key, so the same key always gives the same id.
 * evaluateCapability reads the entitlement and assignment and returns a gate decision instead of
 * throwing.
 */
package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ModuleRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentModuleAssignmentDto
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.CreateAssignmentRequest
import app.shared.contracts.http.CreateConnectionRequest
import app.shared.contracts.http.CreateEntitlementRequest
import app.shared.contracts.http.CreateModuleDefinitionRequest
import app.shared.contracts.http.CreateTenantRequest
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.EvaluateCapabilityRequest
import app.shared.contracts.http.GateEvaluationDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.ModuleDefinitionSummaryDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.TenantDto
import app.shared.contracts.http.TenantModuleConnectionDto
import app.shared.contracts.http.TenantModuleEntitlementDto

import java.security.MessageDigest

import kotlinx.datetime.Clock

/**
 * workspaceId is a function, not a value. It is called each time a tenant is created without an
 * explicit workspace, and each time the default tenant has to be built.
 */
class ModuleService(private val repo: ModuleRepository, private val broadcaster: RealtimeBroadcaster, private val workspaceId: () -> String) {

    // ── Module definitions ───────────────────────────────────────────────

    fun listModuleDefinitions(): List<ModuleDefinitionSummaryDto> = repo.listModuleDefinitions()

    /**
     * Returns null when no definition has this id.
     */
    fun moduleDefinition(id: String): ModuleDefinitionDetailDto? = repo.moduleDefinitionById(id)

    /**
     * Rejects blank idempotencyKey or key, or a key already in use, with IllegalArgumentException.
     * Every new definition is stored in DRAFT lifecycle, whatever the request holds.
     */
    fun createModuleDefinition(req: CreateModuleDefinitionRequest): ModuleDefinitionDetailDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.key.isNotBlank()) { "key is required" }
        if (repo.moduleDefinitionExistsByKey(req.key)) {
            throw IllegalArgumentException("module key already exists: ${req.key}")
        }
        // The id depends only on the key, so key "github" always maps to "moddef-" followed by the
        // first 16 hex digits of SHA-256("github").
        val id = stableId("moddef", req.key)
        // Capability ids mix the module key, the capability key and the list position. Two entries
        // with the same capability key at positions 0 and 1 therefore still get different ids.
        val caps = req.capabilities.mapIndexed { idx, c ->
            c.copy(id = stableId("cap", "${req.key}/${c.key}/$idx"))
        }
        repo.createModuleDefinition(
            id = id,
            key = req.key,
            name = req.name,
            description = req.description,
            category = req.category,
            provider = req.provider,
            connectorType = req.connectorType,
            version = req.version,
            lifecycle = ModuleLifecycleDto.DRAFT,
            commercial = req.commercial,
            riskMetadata = req.riskMetadata,
            capabilities = caps,
        )
        // Re-reads the row so the caller sees what the repository stored. The !! throws if that
        // read comes back empty.
        return repo.moduleDefinitionById(id)!!
    }

    /**
     * Publishes a seeded module definition if it is still a draft;
     * any other lifecycle status is returned unchanged.
     */
    internal fun publishSeededModuleDefinition(id: String): ModuleDefinitionDetailDto {
        // A missing id fails with IllegalStateException through error.
        val existing = repo.moduleDefinitionById(id)
            ?: error("module not found: $id")
        // Repeated calls are harmless, because a definition that is already published or in any
        // other non-draft state is returned without a write.
        if (existing.lifecycleStatus != ModuleLifecycleDto.DRAFT) return existing
        repo.publishDraftModuleDefinition(id)
        // The check confirms the repository actually moved the definition to PUBLISHED. A row that
        // vanished between the write and the read produces a separate error.
        return repo.moduleDefinitionById(id)
            ?.also { check(it.lifecycleStatus == ModuleLifecycleDto.PUBLISHED) { "seeded module was not published: $id" } }
            ?: error("module disappeared while publishing: $id")
    }

    /**
     * Appends the CI configuration read capability to the seeded GitHub module.
     * Only a non-preapproved capability is accepted.
     */
    internal fun appendSeededCiReadCapability(
        expected: ModuleDefinitionDetailDto,
        capability: Triple<String, String, Boolean>,
    ): ModuleDefinitionDetailDto {
        // Only the github definition, in DRAFT or PUBLISHED state, is accepted; anything else
        // throws IllegalArgumentException.
        require(
            expected.key == "github" &&
                expected.lifecycleStatus in setOf(ModuleLifecycleDto.DRAFT, ModuleLifecycleDto.PUBLISHED),
        )
        // The triple holds the capability key, a text used as both name and description, and a
        // flag that must be false. The stored capability always has write set to false.
        require(capability.first == "github.ci_configuration.read" && capability.third == false)
        repo.appendSeededCiReadCapability(
            expected = expected,
            capability = ModuleCapabilityDto(
                id = stableId("cap", "${expected.key}/${capability.first}/${expected.declaredCapabilities.size}"),
                moduleId = expected.id,
                key = capability.first,
                name = capability.second,
                write = false,
                description = capability.second,
            ),
        )
        // checkNotNull throws IllegalStateException if the definition cannot be read back.
        return checkNotNull(repo.moduleDefinitionById(expected.id))
    }

    // ── Tenants ──────────────────────────────────────────────────────────

    fun listTenants(): List<TenantDto> = repo.listTenants()

    fun tenant(id: String): TenantDto? = repo.tenantById(id)

    /**
     * Blank fields and duplicate keys are rejected with IllegalArgumentException before anything
     * is written.
     */
    fun createTenant(req: CreateTenantRequest): TenantDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.key.isNotBlank()) { "key is required" }
        if (repo.tenantByKey(req.key) != null) {
            throw IllegalArgumentException("tenant key already exists: ${req.key}")
        }
        val id = stableId("tenant", req.key)
        // A workspace given in the request wins. Otherwise the workspaceId provider is called.
        val ws = req.workspaceId ?: workspaceId()
        repo.createTenant(id = id, key = req.key, displayName = req.displayName,
            workspaceId = ws, isDefault = req.isDefault)
        return repo.tenantById(id)!!
    }

    /** Return the default tenant, creating a local one if none exists.
     *  The default tenant key is scoped to the workspace. */
    fun ensureDefaultTenant(): TenantDto {
        // Any tenant the repository marks as default is returned, whichever workspace it belongs
        // to.
        val existing = repo.defaultTenant()
        if (existing != null) return existing
        val ws = workspaceId()
        // For workspace "ws1" the key is "local:ws1". That yields the same id createTenant would
        // derive, so a later createTenant with that key fails as a duplicate.
        val key = "local:$ws"
        val id = stableId("tenant", key)
        repo.createTenant(id = id, key = key, displayName = "Local Workspace",
            workspaceId = ws, isDefault = true)
        return repo.tenantById(id)!!
    }

    // ── Entitlements ─────────────────────────────────────────────────────

    fun listEntitlements(tenantId: String): List<TenantModuleEntitlementDto> =
        repo.listEntitlements(tenantId)

    /**
     * Checks run in this order: blank fields, missing tenant, missing module (both
     * IllegalArgumentException), then an existing entitlement (IllegalStateException). Only after
     * all pass does the create, audit, re-read and broadcast sequence begin.
     */
    fun createEntitlement(req: CreateEntitlementRequest): TenantModuleEntitlementDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(req.moduleId.isNotBlank()) { "moduleId is required" }

        // Validate tenant exists
        if (repo.tenantById(req.tenantId) == null) {
            throw IllegalArgumentException("tenant not found: ${req.tenantId}")
        }
        // Validate module definition exists
        if (repo.moduleDefinitionById(req.moduleId) == null) {
            throw IllegalArgumentException("module not found: ${req.moduleId}")
        }
        // Check unique tenant+module
        val existing = repo.entitlement(req.tenantId, req.moduleId)
        if (existing != null) {
            throw IllegalStateException("entitlement already exists for tenant/module")
        }

        // Keyed on tenant and module, so one tenant/module pair always yields the same entitlement
        // id.
        val id = stableId("ent", "${req.tenantId}/${req.moduleId}")
        repo.createEntitlement(
            id = id,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            mode = req.entitlementMode,
            limits = req.limits,
            validFrom = req.validFrom,
            validUntil = req.validUntil,
        )
        // Audit ids are random, so every successful call adds its own audit row.
        val auditId = java.util.UUID.randomUUID().toString()
        repo.recordAudit(auditId, req.tenantId, req.moduleId, "ENTITLEMENT_GRANTED", "host", "entitlement $id")
        // The broadcast status is read from the stored row, not taken from the request.
        val result = repo.entitlement(req.tenantId, req.moduleId)!!
        broadcast(EventType.MODULE_ENTITLEMENT_CHANGED,
            EventPayload.ModuleEntitlementChanged(req.tenantId, req.moduleId, id, result.status.name))
        return result
    }

    // ── Connections ──────────────────────────────────────────────────────

    fun listConnections(tenantId: String): List<TenantModuleConnectionDto> {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        return repo.listConnections(tenantId)
    }

    /**
     * Validates blank fields and that tenant and module exist. There is no lookup for an existing
     * connection here, so a repeat with the same tenant, module and providerIdentity produces the
     * same id, and the outcome is left to the repository.
     */
    fun createConnection(req: CreateConnectionRequest): TenantModuleConnectionDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(req.moduleId.isNotBlank()) { "moduleId is required" }
        // A connection cannot be created without a secret reference.
        require(req.secretRef.isNotBlank()) { "secretRef is required" }
        if (repo.tenantById(req.tenantId) == null) {
            throw IllegalArgumentException("tenant not found: ${req.tenantId}")
        }
        if (repo.moduleDefinitionById(req.moduleId) == null) {
            throw IllegalArgumentException("module not found: ${req.moduleId}")
        }

        // For example, tenant "t1", module "m1" and identity "acme" hash the basis "t1/m1/acme".
        val id = stableId("conn", "${req.tenantId}/${req.moduleId}/${req.providerIdentity}")
        repo.createConnection(id = id, tenantId = req.tenantId, moduleId = req.moduleId,
            providerIdentity = req.providerIdentity, secretRef = req.secretRef)
        val auditId = java.util.UUID.randomUUID().toString()
        repo.recordAudit(auditId, req.tenantId, req.moduleId, "CONNECTION_CREATED", "host", "connection $id")
        // The lookup is scoped to the tenant, so only a connection stored under req.tenantId is
        // returned.
        val result = repo.connectionForTenant(req.tenantId, id)
            ?: error("connection $id not found for tenant ${req.tenantId}")
        broadcast(EventType.MODULE_CONNECTION_CHANGED,
            EventPayload.ModuleConnectionChanged(req.tenantId, req.moduleId, id, result.status.name))
        return result
    }

    // ── Assignments ──────────────────────────────────────────────────────

    fun listAssignments(tenantId: String): List<AgentModuleAssignmentDto> {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        return repo.listAssignments(tenantId)
    }

    /**
     * Requires existing tenant and module, an ACTIVE entitlement, an optional connection owned by
     * the same tenant and module, and no prior assignment for tenant, agent and module.
     */
    fun createAssignment(req: CreateAssignmentRequest): AgentModuleAssignmentDto {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        require(req.tenantId.isNotBlank()) { "tenantId is required" }
        require(req.agentId.isNotBlank()) { "agentId is required" }
        require(req.moduleId.isNotBlank()) { "moduleId is required" }

        if (repo.tenantById(req.tenantId) == null) {
            throw IllegalArgumentException("tenant not found: ${req.tenantId}")
        }
        if (repo.moduleDefinitionById(req.moduleId) == null) {
            throw IllegalArgumentException("module not found: ${req.moduleId}")
        }

        // Must have an entitlement
        val ent = repo.entitlement(req.tenantId, req.moduleId)
            ?: throw IllegalStateException("cannot assign module without an entitlement")
        // Any entitlement status other than ACTIVE blocks new assignments.
        if (ent.status != EntitlementStatusDto.ACTIVE) {
            throw IllegalArgumentException("entitlement is not active")
        }

        // Connection must belong to same tenant/module
        val connectionId = req.connectionId
        // A null connectionId skips the ownership checks entirely.
        if (connectionId != null) {
            val conn = repo.connectionForTenant(req.tenantId, connectionId)
                ?: throw IllegalStateException("connection not found for tenant or does not belong to tenant")
            if (conn.moduleId != req.moduleId) {
                throw IllegalArgumentException("connection belongs to a different module")
            }
        }

        // Check unique tenant+agent+module
        val existing = repo.assignment(req.tenantId, req.agentId, req.moduleId)
        if (existing != null) {
            throw IllegalStateException("assignment already exists for tenant/agent/module")
        }

        val id = stableId("asg", "${req.tenantId}/${req.agentId}/${req.moduleId}")
        // Grants are stored as given; their capability keys are not checked against the module
        // definition here.
        repo.createAssignment(id, req.tenantId, req.agentId, req.moduleId, req.connectionId, req.grants)
        val auditId = java.util.UUID.randomUUID().toString()
        repo.recordAudit(auditId, req.tenantId, req.moduleId, "ASSIGNMENT_CREATED", "host", "assignment $id")
        val result = repo.assignment(req.tenantId, req.agentId, req.moduleId)!!
        broadcast(EventType.MODULE_ASSIGNMENT_CHANGED,
            EventPayload.ModuleAssignmentChanged(req.tenantId, req.agentId, req.moduleId, id, result.status.name))
        return result
    }

    // ── Evaluation ───────────────────────────────────────────────────────

    fun evaluateCapability(req: EvaluateCapabilityRequest): GateEvaluationDto {
        // Invalid input never throws here. Each failure returns a denied result whose reason names
        // the first failing check.
        if (req.tenantId.isBlank()) return denied("tenantId is blank")
        if (req.agentId.isBlank()) return denied("agentId is blank")
        if (req.moduleId.isBlank()) return denied("moduleId is blank")
        if (req.capabilityKey.isBlank()) return denied("capabilityKey is blank")

        // The entitlement is checked before the assignment, so a tenant without an entitlement is
        // reported as such even when the assignment is also missing.
        val ent = repo.entitlement(req.tenantId, req.moduleId) ?: return denied("no entitlement for tenant/module")
        if (ent.status != EntitlementStatusDto.ACTIVE) return denied("entitlement status is ${ent.status}")

        val asg = repo.assignment(req.tenantId, req.agentId, req.moduleId)
            ?: return denied("no assignment for tenant/agent/module")
        if (asg.status != AssignmentStatusDto.ACTIVE) return denied("assignment status is ${asg.status}")

        // Reaching this point means the entitlement and assignment are both active, so the first
        // two fields are true while the mode is DENIED and execution is false. If grants repeat a
        // capability key, the first one wins.
        val grant = asg.grants.firstOrNull { it.capabilityKey == req.capabilityKey }
            ?: return GateEvaluationDto(
                true,
                true,
                GrantModeDto.DENIED,
                false,
                "no grant for capability ${req.capabilityKey}",
            )

        // Exactly these four modes allow execution; any other mode, such as DENIED, yields false.
        val canExecute = grant.grantMode == GrantModeDto.READ
                || grant.grantMode == GrantModeDto.EXECUTE
                || grant.grantMode == GrantModeDto.APPROVAL_REQUIRED
                || grant.grantMode == GrantModeDto.AUTONOMOUS

        // A READ grant returns (true, true, READ, true, "granted"). A DENIED grant returns
        // canExecute false with reason "grant mode is DENIED".
        return GateEvaluationDto(
            true,
            true,
            grant.grantMode,
            canExecute,
            if (canExecute) "granted" else "grant mode is ${grant.grantMode}",
        )
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private fun denied(reason: String) = GateEvaluationDto(
        false,
        false,
        GrantModeDto.DENIED,
        false,
        reason,
    )

    /**
     * The event timestamp is taken when the broadcast is sent, after the repository writes and
     * audit.
     */
    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    /**
     * Hashes the UTF-8 basis with SHA-256 and formats each byte as two lowercase hex digits. Only
     * the first 16 digits are kept, which is 8 bytes of the digest, behind the prefix and a dash.
     */
    private fun stableId(prefix: String, basis: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(basis.toByteArray(Charsets.UTF_8))
        return prefix + "-" + digest.joinToString("") { "%02x".format(it) }.take(16)
    }
}
