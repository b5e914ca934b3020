/*
 * Decides whether an agent or workflow may run a module capability, runs it through the module's
 * connector, and records what happened. invoke checks input, tenant, entitlement, module,
 * capability, assignment, grant, governed mode and connection in that order, then either opens an
 * approval or hands off to executeApproved. resumeAfterApproval re-enters executeApproved after a
 * human decision. executeApproved re-checks the gates, resolves a credential, runs the connector
 * with collectors for evidence and usage, and writes the final status. Operation rows in
 * OperationRepository are the shared state between these calls, and outcomes are also written as
 * audit records and broadcast events. Top-level helpers convert domain enums to DTOs and store
 * request input as a flat JSON string so a waiting operation can be rebuilt into a request.
 */
package app.host.module

import app.host.conversation.RealtimeBroadcaster
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorExecutionContext
import app.host.module.connector.ConnectorOperationResult
import app.host.module.connector.ConnectorRegistry
import app.host.module.connector.CredentialAccessor
import app.host.module.connector.EvidenceCollector
import app.host.module.connector.ModuleConnector
import app.host.module.connector.SafeHttpClient
import app.host.module.connector.SafeHttpResponseTooLargeException
import app.host.module.connector.UsageCollector
import app.host.module.controlplane.CloudSecretStore
import app.host.persistence.EvidenceRepository
import app.host.persistence.EvidenceRow
import app.host.persistence.ModuleOperationRow
import app.host.persistence.ModuleRepository
import app.host.persistence.OperationRepository
import app.host.session.ApprovalService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.AssignmentStatusDto
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.CommercialAuthorizationEntitlementRequirement
import app.shared.contracts.http.CommercialAuthorizationEvaluateRequest
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationIntegrationRequirement
import app.shared.contracts.http.ConnectionExecutionModeDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.DiscoverableCapabilitiesResponse
import app.shared.contracts.http.DiscoverableCapabilityDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.InvokeAssignedCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.InvokeCapabilityResponse
import app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate
import app.shared.contracts.http.ModuleDefinitionDetailDto
import app.shared.contracts.http.OperationRiskDto
import app.shared.contracts.http.OperationStatusDto
import app.shared.contracts.http.ResultItemDto
import app.shared.contracts.http.ResultPageDto
import app.shared.contracts.http.RuntimeCommercialAuthorizationGate
import app.shared.contracts.http.RuntimeEntitlementGate
import app.shared.contracts.http.RuntimeUsageEvent
import app.shared.contracts.http.TenantConnectionDto
import app.shared.domain.CapabilityError
import app.shared.domain.CloudCredential
import app.shared.domain.ConnectionExecutionMode
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.Id
import app.shared.domain.OperationStatus
import app.shared.domain.ProviderRuntimeContext
import app.shared.domain.ResultPage
import app.shared.domain.TenantId
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlin.time.Duration

/**
 * Wraps each item map in a ResultItemDto and carries the paging fields over unchanged; only the
 * success response of executeApproved uses it.
 */
private fun ResultPage.toDto(): ResultPageDto =
    ResultPageDto(
        items      = items.map { ResultItemDto(it) },
        nextCursor = nextCursor,
        hasMore    = hasMore,
    )

/**
 * One-to-one mapping by name; the when has no else branch, so a new OperationStatus constant stops
 * compilation here until it is mapped.
 */
private fun OperationStatus.toDto(): OperationStatusDto = when (this) {
    OperationStatus.PENDING           -> OperationStatusDto.PENDING
    OperationStatus.GATE_DENIED       -> OperationStatusDto.GATE_DENIED
    OperationStatus.WAITING_APPROVAL  -> OperationStatusDto.WAITING_APPROVAL
    OperationStatus.APPROVAL_REJECTED -> OperationStatusDto.APPROVAL_REJECTED
    OperationStatus.EXECUTING         -> OperationStatusDto.EXECUTING
    OperationStatus.SUCCEEDED         -> OperationStatusDto.SUCCEEDED
    OperationStatus.FAILED            -> OperationStatusDto.FAILED
    OperationStatus.CANCELLED         -> OperationStatusDto.CANCELLED
    OperationStatus.OUTCOME_UNKNOWN   -> OperationStatusDto.OUTCOME_UNKNOWN
}

/**
 * Same one-to-one mapping for errors; executeApproved falls back to INTERNAL_ERROR only when a
 * connector result carries no error at all.
 */
private fun CapabilityError.toDto(): CapabilityErrorDto = when (this) {
    CapabilityError.ENTITLEMENT_DENIED          -> CapabilityErrorDto.ENTITLEMENT_DENIED
    CapabilityError.ASSIGNMENT_DENIED           -> CapabilityErrorDto.ASSIGNMENT_DENIED
    CapabilityError.CONNECTION_NOT_READY        -> CapabilityErrorDto.CONNECTION_NOT_READY
    CapabilityError.AUTHORITY_DENIED            -> CapabilityErrorDto.AUTHORITY_DENIED
    CapabilityError.APPROVAL_REQUIRED           -> CapabilityErrorDto.APPROVAL_REQUIRED
    CapabilityError.APPROVAL_REJECTED           -> CapabilityErrorDto.APPROVAL_REJECTED
    CapabilityError.APPROVAL_EXPIRED            -> CapabilityErrorDto.APPROVAL_EXPIRED
    CapabilityError.INVALID_INPUT               -> CapabilityErrorDto.INVALID_INPUT
    CapabilityError.PROVIDER_AUTH_EXPIRED       -> CapabilityErrorDto.PROVIDER_AUTH_EXPIRED
    CapabilityError.PROVIDER_FORBIDDEN          -> CapabilityErrorDto.PROVIDER_FORBIDDEN
    CapabilityError.PROVIDER_NOT_FOUND          -> CapabilityErrorDto.PROVIDER_NOT_FOUND
    CapabilityError.PROVIDER_CONFLICT           -> CapabilityErrorDto.PROVIDER_CONFLICT
    CapabilityError.PROVIDER_RATE_LIMITED       -> CapabilityErrorDto.PROVIDER_RATE_LIMITED
    CapabilityError.PROVIDER_UNAVAILABLE        -> CapabilityErrorDto.PROVIDER_UNAVAILABLE
    CapabilityError.PROVIDER_TIMEOUT            -> CapabilityErrorDto.PROVIDER_TIMEOUT
    CapabilityError.PROVIDER_RESPONSE_INVALID   -> CapabilityErrorDto.PROVIDER_RESPONSE_INVALID
    CapabilityError.PROVIDER_RESPONSE_TOO_LARGE -> CapabilityErrorDto.PROVIDER_RESPONSE_TOO_LARGE
    CapabilityError.OUTCOME_UNKNOWN             -> CapabilityErrorDto.OUTCOME_UNKNOWN
    CapabilityError.CONNECTOR_NOT_FOUND         -> CapabilityErrorDto.CONNECTOR_NOT_FOUND
    CapabilityError.MODULE_NOT_FOUND            -> CapabilityErrorDto.MODULE_NOT_FOUND
    CapabilityError.CAPABILITY_NOT_FOUND        -> CapabilityErrorDto.CAPABILITY_NOT_FOUND
    CapabilityError.CLOUD_AUTHORITY_UNAVAILABLE -> CapabilityErrorDto.CLOUD_AUTHORITY_UNAVAILABLE
    CapabilityError.INTERNAL_ERROR              -> CapabilityErrorDto.INTERNAL_ERROR
}

/** Convert a ConnectionExecutionModeDto to the domain ConnectionExecutionMode. */
internal fun ConnectionExecutionModeDto.toDomain(): ConnectionExecutionMode = when (this) {
    ConnectionExecutionModeDto.CLOUD_MANAGED -> ConnectionExecutionMode.CLOUD_MANAGED
    ConnectionExecutionModeDto.LOCAL_MANAGED -> ConnectionExecutionMode.LOCAL_MANAGED
    ConnectionExecutionModeDto.HYBRID        -> ConnectionExecutionMode.HYBRID
}

/**
 * JvmName is needed because this function and the extension below would otherwise both compile to
 * a static toReq(ModuleOperationRow) method in the same file class; resumeAfterApproval calls this
 * form.
 */
@JvmName("toReqOf")
internal fun toReq(row: ModuleOperationRow): InvokeCapabilityRequest = row.toReq()

/**
 * Rebuilds a request from a stored row so resumeAfterApproval can run the gates again.
 * CallerTypeDto.valueOf throws IllegalArgumentException if the stored callerType name is not a
 * constant. No cursor is stored, so the constructor's default cursor is used.
 */
internal fun ModuleOperationRow.toReq(): InvokeCapabilityRequest = InvokeCapabilityRequest(
    tenantId       = tenantId,
    moduleId       = moduleId,
    connectionId   = connectionId,
    capabilityKey  = capabilityKey,
    callerType     = CallerTypeDto.valueOf(callerType),
    callerId       = callerId,
    input          = deserialiseInput(inputJson),
    idempotencyKey = idempotencyKey,
    correlationId  = correlationId,
)

/**
 * Store input as a flat JSON object string; returns null for empty input.
 * Keys and values are JSON-escaped on write; deserialiseInput reverses this format.
 */
internal fun serialiseInput(input: Map<String, String>): String? {
    // An empty map gives a null inputJson column; deserialiseInput turns both null and blank text
    // back into an empty map, so empty input survives the round trip.
    if (input.isEmpty()) return null
    // Entries are written in the map's iteration order. Example: key q with value say "hi" (quotes
    // included) is written as {"q":"say \"hi\""}.
    return input.entries.joinToString(",", "{", "}") { (k, v) ->
        "\"${k.escapeJson()}\":\"${v.escapeJson()}\""
    }
}

/** Parse the flat JSON object stored by [serialiseInput]. */
private fun deserialiseInput(json: String?): Map<String, String> {
    if (json.isNullOrBlank()) return emptyMap()
    // LinkedHashMap keeps pairs in the order they were stored; if a key appears twice, the later
    // value replaces the earlier one.
    val result = LinkedHashMap<String, String>()
    // Each match is one quoted key, a colon and one quoted value, and either side may hold
    // backslash escapes. Anything that is not a string-to-string pair is ignored, which matches
    // what serialiseInput writes.
    val pair   = Regex(""""((?:[^"\\]|\\.)*)"\s*:\s*"((?:[^"\\]|\\.)*)"""")
    pair.findAll(json).forEach { m ->
        result[m.groupValues[1].unescapeJson()] = m.groupValues[2].unescapeJson()
    }
    return result
}

/**
 * Escapes quote, backslash, newline, carriage return and tab, and copies every other character
 * unchanged. Example: the three characters a"b become the four characters a\"b.
 */
private fun String.escapeJson(): String = buildString {
    for (c in this@escapeJson) when (c) {
        '"'  -> append("\\\"")
        '\\' -> append("\\\\")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> append(c)
    }
}

private fun String.unescapeJson(): String = buildString {
    var i = 0
    while (i < this@unescapeJson.length) {
        // The bounds check means a lone backslash at the very end is copied as a plain character
        // instead of reading past the end.
        if (this@unescapeJson[i] == '\\' && i + 1 < this@unescapeJson.length) {
            when (this@unescapeJson[i + 1]) {
                '"'  -> { append('"');  i += 2; continue }
                '\\' -> { append('\\'); i += 2; continue }
                'n'  -> { append('\n'); i += 2; continue }
                'r'  -> { append('\r'); i += 2; continue }
                't'  -> { append('\t'); i += 2; continue }
            }
        }
        append(this@unescapeJson[i])
        i++
    }
}

/**
 * Orchestrates capability execution through the control-plane/host boundary.
 *
 * This service enforces the strict execution chain:
 *   1) Control plane delivers assignment + entitlement state via bootstrap/reconcile
 *   2) Host (this service):
 *      a) Validate input — reject secrets/URLs/forbidden params
 *      b) Check entitlement — assignment exists, ACTIVE, capability in scope
 *      c) Resolve capability — module declares the capability
 *      d) Resolve connection — tenant-owned, READY, not pending
 *      e) Get ModuleConnector via registry
 *      f) Apply grant mode:
 *         - READ-only → only read capabilities run
 *         - APPROVAL_REQUIRED → creates approval-gated operation + external approval request
 *      g) Execute connector with sanitized ConnectorExecutionContext
 *      h) Sanitize output — strip forbidden keys from results
 *      i) Persist module_operation + evidence + usage
 *      j) Return structured InvokeCapabilityResponse with correlationId
 *
 * NO direct provider writes. NO raw-token handoff. NO connector bypass.
 */
class CapabilityExecutionService(
    private val modules: ModuleRepository,
    private val connections: ConnectionService,
    private val cloudSecrets: CloudSecretStore,
    private val connectorRegistry: ConnectorRegistry,
    private val approvals: ApprovalService,
    val operations: OperationRepository,
    val evidenceRepo: EvidenceRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val safeHttpClient: SafeHttpClient,
    private val authService: ProviderAuthService,
    private val runtimeEntitlementGate: RuntimeEntitlementGate = LegacyCompatibilityRuntimeEntitlementGate(),
    /**
     * Optional governed authority hook.
     * A non-null decision is fail-closed and is never bypassed by grants.
     */
    private val operatingModeAuthority: ((
        tenantId: String,
        callerId: String?,
        actionRef: String,
        write: Boolean,
    ) -> ExecutiveModeDecision)? = null,
    /** Optional hook that refreshes a tenant's entitlement state before gates are evaluated. */
    private val reconcileEntitlements: ((tenantId: String) -> Unit)? = null,
    /** Optional authority consulted first for WORKFLOW callers. */
    private val workflowOperatingModeAuthority: ((
        req: InvokeCapabilityRequest,
        write: Boolean,
    ) -> ExecutiveModeDecision?)? = null,
) {

    /** Returns a copy of this service whose WORKFLOW callers are governed by [authority]. */
    internal fun forGovernedWorkflow(
        authority: (InvokeCapabilityRequest, Boolean) -> ExecutiveModeDecision?,
    ): CapabilityExecutionService = CapabilityExecutionService(
        modules,
        connections,
        cloudSecrets,
        connectorRegistry,
        approvals,
        operations,
        evidenceRepo,
        broadcaster,
        safeHttpClient,
        authService,
        runtimeEntitlementGate,
        operatingModeAuthority,
        reconcileEntitlements,
        authority,
    )

    /**
     * Workflow callers are decided by the workflow authority when it returns a
     * decision; otherwise the general operating mode authority applies.
     */
    private fun modeDecision(req: InvokeCapabilityRequest, write: Boolean): ExecutiveModeDecision? {
        // Example: for a WORKFLOW caller whose workflow authority returns null, the decision falls
        // through to operatingModeAuthority. An AGENT caller never consults the workflow
        // authority. When neither hook is configured the result is null, and callers then apply no
        // mode gate.
        val workflowDecision = if (req.callerType == CallerTypeDto.WORKFLOW) {
            workflowOperatingModeAuthority?.invoke(req, write)
        } else {
            null
        }
        return workflowDecision
            ?: operatingModeAuthority?.invoke(req.tenantId, req.callerId, req.capabilityKey, write)
    }

    /** Invokes only the connection explicitly bound to an active assignment. */
    suspend fun invokeAssigned(req: InvokeAssignedCapabilityRequest): InvokeCapabilityResponse {
        // The lookup is scoped by the request's tenant id as well as the assignment id.
        val assignment = modules.assignmentById(req.tenantId, req.assignmentId)
        // All four conditions deny with the same error and message. Example: an ACTIVE assignment
        // bound to connection c1 is denied for a request naming c2. An assignment with no bound
        // connection is denied here too, whereas invoke accepts an unbound assignment.
        if (assignment == null ||
            assignment.status != AssignmentStatusDto.ACTIVE ||
            assignment.connectionId.isNullOrBlank() ||
            assignment.connectionId != req.connectionId
        ) {
            // This denial only builds a response: no operation row, audit record or broadcast is
            // written, and the fresh operation id is not stored anywhere.
            return toResponse(
                operationId = newOperationId(),
                correlationId = req.correlationId,
                ok = false,
                status = OperationStatusDto.GATE_DENIED,
                error = CapabilityErrorDto.ASSIGNMENT_DENIED,
                errorMessage = "active assignment and its bound connection are required in this tenant",
            )
        }
        // Tenant, module and caller are taken from the assignment rather than from the request,
        // and the caller type is forced to AGENT, so invoke's gates judge the assignment's own
        // agent. The idempotency key, correlation id, input and cursor are passed through.
        return invoke(InvokeCapabilityRequest(
            tenantId = assignment.tenantId,
            moduleId = assignment.moduleId,
            connectionId = req.connectionId,
            capabilityKey = req.capabilityKey,
            callerType = CallerTypeDto.AGENT,
            callerId = assignment.agentId,
            input = req.input,
            idempotencyKey = req.idempotencyKey,
            correlationId = req.correlationId,
            cursor = req.cursor,
        ))
    }

    /**
     * Represent granted module authority to an agent only after every gate that
     * invocation itself enforces passes: tenant, entitlement, active assignment,
     * READY owner-bound connection, declared capability, governed mode, and
     * provider/commercial authorization where a fixture can evaluate it.
     */
    suspend fun discover(
        tenantId: String,
        callerId: String,
        callerType: CallerTypeDto,
    ): DiscoverableCapabilitiesResponse {
        // Blank ids throw IllegalArgumentException, while an unknown tenant returns an empty
        // capability list.
        require(tenantId.isNotBlank() && callerId.isNotBlank()) { "tenant and caller are required" }
        if (modules.tenantById(tenantId) == null) {
            return DiscoverableCapabilitiesResponse(callerId, callerType, emptyList())
        }
        // Entitlements are refreshed once, before any assignment is judged, so the entitlement
        // checks in the loop read reconciled state.
        reconcileEntitlements?.invoke(tenantId)
        val capabilities = ArrayList<DiscoverableCapabilityDto>()
        // Only ACTIVE assignments that belong to callerId are considered. A failed check skips
        // just that assignment or that capability, and the loop carries on with the rest.
        modules.listAssignments(tenantId).forEach { assignment ->
            if (assignment.agentId != callerId || assignment.status != AssignmentStatusDto.ACTIVE) return@forEach
            val module = modules.moduleDefinitionById(assignment.moduleId) ?: return@forEach
            // The connector must be registered under the module key, which is the same lookup
            // invoke performs before executing.
            if (!hasActiveEntitlement(tenantId, module.id) || connectorRegistry.connectorFor(module.key) == null) {
                return@forEach
            }
            // Unlike invoke, discovery lists nothing for an assignment with no bound connection,
            // because there is no connection to check.
            val connectionId = assignment.connectionId ?: return@forEach
            val connection = connections.resolve(tenantId, connectionId)
            // The connection must belong to this module and be READY; any other readiness hides
            // every capability of the module.
            if (connection.moduleId != module.id || connection.readiness != ConnectionReadinessDto.READY) return@forEach

            module.declaredCapabilities.forEach capability@{ capability ->
                val grant = assignment.grants.firstOrNull { it.capabilityKey == capability.key } ?: return@capability
                if (grant.grantMode == GrantModeDto.DENIED) return@capability
                // Write capabilities are listed only under a grant other than DENIED or READ.
                // APPROVAL_REQUIRED capabilities are listed even though invoking them will stop
                // for approval.
                if (capability.write && grant.grantMode == GrantModeDto.READ) return@capability
                // Only operatingModeAuthority is consulted here, not the workflow authority. An
                // absent hook leaves the capability visible, and a decision with allowed false
                // hides it.
                val mode = operatingModeAuthority?.invoke(
                    tenantId,
                    callerId,
                    capability.key,
                    capability.write,
                )
                if (mode != null && !mode.allowed) return@capability
                // With a commercial gate, a null evaluation (for example an undeclared capability)
                // counts as not allowed, so the capability is hidden. Otherwise the legacy gate is
                // asked about moduleId:capabilityKey, the same resource string invoke uses.
                val commerciallyAllowed = if (runtimeEntitlementGate is RuntimeCommercialAuthorizationGate) {
                    evaluateCommercialAuthorization(
                        tenantId = tenantId,
                        callerId = callerId,
                        module = module,
                        connection = connection,
                        capabilityKey = capability.key,
                        correlationId = "discovery:${assignment.id}:${capability.key}",
                    )?.allowed ?: false
                } else {
                    runtimeEntitlementGate.evaluate(
                        tenantId = tenantId,
                        actorId = callerId,
                        requestedResource = "${module.id}:${capability.key}",
                        correlationId = "discovery:${assignment.id}:${capability.key}",
                    ).allowed
                }
                if (!commerciallyAllowed) return@capability
                // authorityClass and discoveryFilterEligible both follow the write flag: a read
                // capability is READ and eligible, and a write capability is WRITE and not
                // eligible. assignedScope repeats the capability key.
                capabilities += DiscoverableCapabilityDto(
                    moduleId = module.id,
                    moduleKey = module.key,
                    moduleName = module.name,
                    connectionId = connectionId,
                    connectionReadiness = connection.readiness.name,
                    capabilityKey = capability.key,
                    capabilityName = capability.name,
                    grantMode = grant.grantMode.name,
                    assignedScope = capability.key,
                    authorityClass = if (capability.write) OperationRiskDto.WRITE else OperationRiskDto.READ,
                    discoveryFilterEligible = !capability.write,
                    capabilityDescription = capability.description,
                )
            }
        }
        // Sorting by module key and then by capability key gives the same order for the same set,
        // whatever order the repository returns assignments in.
        return DiscoverableCapabilitiesResponse(
            actorRef = callerId,
            actorKind = callerType,
            capabilities = capabilities.sortedWith(compareBy({ it.moduleKey }, { it.capabilityKey })),
        )
    }

    /**
     * Execute a capability through the full control-plane/host chain.
     * Returns a structured response with operation, evidence, and status.
     */
    suspend fun invoke(req: InvokeCapabilityRequest): InvokeCapabilityResponse {
        // Input validation — reject secrets, URLs, and forbidden parameters before accepted execution.
        validateInput(req)?.let { (err, msg) ->
            val opId = newOperationId()
            // Invalid input still becomes a GATE_DENIED row when the tenant exists; for an unknown
            // tenant only the failure event is broadcast and nothing is stored. Validation runs
            // before the idempotency lookup, so an invalid request never returns an earlier
            // operation.
            if (modules.tenantById(req.tenantId) == null) {
                broadcastFailed(req, opId, err)
                return toResponse(opId, req.correlationId, false, OperationStatusDto.GATE_DENIED, err, msg)
            }
            // Unlike denyOperation, this path writes no audit record.
            persistDenied(opId, req, OperationStatusDto.GATE_DENIED, err, msg)
            broadcastFailed(req, opId, err)
            return toResponse(opId, req.correlationId, false, OperationStatusDto.GATE_DENIED, err, msg)
        }

        // Idempotency — return existing operation if duplicate request
        val existing = operations.findByIdempotencyKey(req.tenantId, req.moduleId, req.idempotencyKey)
        // A repeat with the same tenant, module and idempotency key returns the stored row without
        // running any gate again. The response carries no result data, because toResponseFromRow
        // never includes it.
        if (existing != null) {
            return toResponseFromRow(existing)
        }

        // The operation id is created only after the idempotency check. now is read once and later
        // used for the timestamps of the pending or waiting row.
        val opId = newOperationId()
        val now = Clock.System.now()

        // An unknown tenant goes to denyOperation, which in that case only broadcasts and stores
        // nothing.
        if (modules.tenantById(req.tenantId) == null) {
            return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.ENTITLEMENT_DENIED,
                "no active entitlement",
            )
        }

        // The refresh happens before any entitlement-based gate, so those gates read reconciled
        // state.
        reconcileEntitlements?.invoke(req.tenantId)

        // Commercial gates are evaluated later, against the resolved connection.
        if (runtimeEntitlementGate !is RuntimeCommercialAuthorizationGate) {
            // The legacy gate receives the raw module id in its resource string, e.g.
            // mod-1:send_email, and its denial reason is copied into the stored message.
            val gateDecision = runtimeEntitlementGate.evaluate(
                tenantId = req.tenantId,
                actorId = req.callerId,
                requestedResource = "${req.moduleId}:${req.capabilityKey}",
                correlationId = req.correlationId,
            )
            if (!gateDecision.allowed) {
                return denyOperation(
                    opId, req, now,
                    CapabilityErrorDto.ENTITLEMENT_DENIED,
                    "control-plane entitlement gate denied: ${gateDecision.denialReason}",
                )
            }
        }

        // a) Resolve module
        val mod = modules.moduleDefinitionById(req.moduleId)
            ?: return denyOperation(opId, req, now, CapabilityErrorDto.MODULE_NOT_FOUND, "module not found")

        // b) Resolve capability
        val cap = mod.declaredCapabilities.find { it.key == req.capabilityKey }
            ?: return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.CAPABILITY_NOT_FOUND,
                "capability ${req.capabilityKey} not declared on module",
            )

        // c) Check entitlement — must be ACTIVE
        if (!hasActiveEntitlement(req.tenantId, req.moduleId)) {
            // Entitlement is checked after the module and capability are resolved, so an unknown
            // module reports MODULE_NOT_FOUND even when no entitlement exists either.
            return denyOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED, "no active entitlement")
        }

        // d) Resolve assignment — caller must have ACTIVE assignment
        val asg = modules.assignment(req.tenantId, req.callerId, req.moduleId)
            ?: return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.ASSIGNMENT_DENIED,
                "no active assignment for caller/module",
            )

        // A non-ACTIVE assignment gets the same error and message as a missing one.
        if (asg.status != AssignmentStatusDto.ACTIVE) {
            return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.ASSIGNMENT_DENIED,
                "no active assignment for caller/module",
            )
        }

        // d1) A connection bound to the assignment must be the one requested.
        asg.connectionId?.let { expectedConnectionId ->
            if (expectedConnectionId != req.connectionId) {
                // An assignment without a bound connection skips this check, leaving the
                // module-ownership and readiness checks below to judge the connection.
                return denyOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED,
                    "connection is not assigned to this caller")
            }
        }
        // Without a grant for this exact capability key the call is denied as AUTHORITY_DENIED,
        // even for a read capability.
        val grant = asg.grants.find { it.capabilityKey == req.capabilityKey }
            ?: return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.AUTHORITY_DENIED,
                "no grant for capability ${req.capabilityKey}",
            )

        // e) Check grant mode
        when (grant.grantMode) {
            GrantModeDto.DENIED -> return denyOperation(
                opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                "grant mode is DENIED",
            )
            // Example: a READ grant on a capability with write set to true is denied here, while a
            // READ grant on a read capability falls through and is executed directly.
            GrantModeDto.READ -> if (cap.write) {
                return denyOperation(
                    opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                    "grant mode READ cannot execute write capability ${req.capabilityKey}",
                )
            }
            else -> { /* COMMAND or APPROVAL_REQUIRED — proceed */ }
        }

        // e2) Governed mode enforcement is evaluated fail-closed at invocation
        // time, before any connection readiness check, approval or execution.
        modeDecision(req, cap.write)?.let { decision ->
            if (!decision.allowed) {
                // The mode gate runs after the grant checks and before the connection is resolved,
                // so a mode denial happens before any connection lookup or approval request.
                return denyOperation(
                    opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                    "operating mode denied: ${decision.denialReason}",
                )
            }
        }

        // f) Resolve connection — belongs to tenant and module
        val conn = connections.resolve(req.tenantId, req.connectionId)

        // The connection must belong to the requested module; a mismatch is reported as
        // CONNECTION_NOT_READY rather than as an ownership error.
        if (conn.moduleId != req.moduleId) {
            return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.CONNECTION_NOT_READY,
                "connection ${req.connectionId} does not belong to module ${req.moduleId}",
            )
        }

        // Any readiness other than READY denies, and the message includes the connection's
        // readiness and its reason.
        if (conn.readiness != ConnectionReadinessDto.READY) {
            return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.CONNECTION_NOT_READY,
                "connection readiness is ${conn.readiness}: ${conn.readinessReason}",
            )
        }

        // g) Get connector via registry
        val connector = connectorRegistry.connectorFor(mod.key)
            ?: return denyOperation(
                opId,
                req,
                now,
                CapabilityErrorDto.CONNECTOR_NOT_FOUND,
                "no connector registered for module ${mod.key}",
            )

        // h) Apply grant mode — approval-required flows through ApprovalService
        if (grant.grantMode == GrantModeDto.APPROVAL_REQUIRED) {
            // An APPROVAL_REQUIRED grant stops here, before any pending row is written or any
            // credential is looked up; resumeAfterApproval carries the operation forward after a
            // decision.
            return requestApproval(opId, req, now, mod)
        }

        // COMMAND grants, and READ grants on read capabilities, go straight to execution;
        // executeApproved inserts the pending row first.
        return executeApproved(opId, req, now, mod, connector)
    }

    // ── Resume after approval ──

    /**
     * Resume a capability execution after a human approves the operation.
     * Re-validates assignment, entitlement, grant, capability, connection readiness
     * before execution to prevent TOCTOU bypass.
     */
    suspend fun resumeAfterApproval(
        tenantId: String,
        operationId: String,
        approved: Boolean? = null,
    ): InvokeCapabilityResponse {
        // An unknown operation id returns a FAILED response with an empty correlation id and
        // writes nothing.
        val op = operations.findById(tenantId, operationId)
            ?: return InvokeCapabilityResponse(
                ok = false, operationId = operationId,
                status = OperationStatusDto.FAILED,
                result = null, error = CapabilityErrorDto.INTERNAL_ERROR,
                errorMessage = "operation not found",
                evidenceId = null, correlationId = "",
                retryAfterMillis = null, approvalId = null,
            )

        // Only a WAITING_APPROVAL row can resume. Any other status, including a repeated call
        // after success, just returns the stored row.
        if (op.status != OperationStatusDto.WAITING_APPROVAL) {
            return toResponseFromRow(op)
        }

        val approvalId = op.approvalId
        val approval = approvalId?.let { approvals.find(it) }
        val now = Clock.System.now()
        // The approval must exist, be of kind MODULE_CAPABILITY, target this exact operation and
        // have been requested by the operation's caller. Otherwise the operation is failed as
        // AUTHORITY_DENIED.
        if (
            approval == null ||
            approval.kind != "MODULE_CAPABILITY" ||
            approval.targetId != op.operationId ||
            approval.requestedBy != op.callerId
        ) {
            return failOperation(
                op.operationId, toReq(op), now,
                CapabilityErrorDto.AUTHORITY_DENIED,
                "approval is not bound to this capability operation",
            )
        }
        // Expiry is checked before rejection. An approval whose expiresAt has passed counts as
        // expired even while its state is still REQUESTED or APPROVED, and an expiresAt equal to
        // now already counts as expired.
        val terminalDeny = when {
            approval.state == ApprovalStateDto.EXPIRED ||
                approval.expiresAt?.let { it <= now } == true -> {
                    CapabilityErrorDto.APPROVAL_EXPIRED to "approval expired"
                }
            approval.state == ApprovalStateDto.REJECTED ->
                CapabilityErrorDto.APPROVAL_REJECTED to "approval rejected"
            else -> null
        }
        if (terminalDeny != null) {
            // The row moves to APPROVAL_REJECTED for both expiry and rejection, with the specific
            // error kept. Audit and broadcast happen only when transitionWaitingApproval returns
            // true; either way the row is read again and returned.
            val transitioned = operations.transitionWaitingApproval(
                tenantId = tenantId,
                operationId = operationId,
                approvalId = approval.id,
                status = OperationStatusDto.APPROVAL_REJECTED,
                error = terminalDeny.first,
                message = terminalDeny.second,
            )
            if (transitioned) {
                recordAudit(toReq(op), "CAPABILITY_APPROVAL_REJECTED", terminalDeny.second)
                broadcastFailed(toReq(op), operationId, terminalDeny.first)
            }
            // error throws IllegalStateException if the row can no longer be found.
            val current = operations.findById(tenantId, operationId)
                ?: error("Required value was null.")
            return toResponseFromRow(current)
        }
        // An undecided approval leaves the operation waiting and returns its stored state
        // unchanged.
        if (approval.state == ApprovalStateDto.REQUESTED) {
            return toResponseFromRow(op)
        }
        // The decision must come from someone other than the requesting caller and must have both
        // a decider and a decision time. Example: decidedBy equal to op.callerId fails the
        // operation as AUTHORITY_DENIED.
        if (
            approval.state != ApprovalStateDto.APPROVED ||
            approval.decidedBy.isNullOrBlank() ||
            approval.decidedBy == op.callerId ||
            approval.decidedAt == null
        ) {
            return failOperation(
                op.operationId, toReq(op), now,
                CapabilityErrorDto.AUTHORITY_DENIED,
                "an independent approval decision is required",
            )
        }
        // The row moves from WAITING_APPROVAL to PENDING before the gates are checked again. If
        // the repository refuses the move, the row's current state is returned and nothing runs.
        if (!operations.transitionWaitingApproval(
                tenantId = tenantId,
                operationId = operationId,
                approvalId = approval.id,
                status = OperationStatusDto.PENDING,
            )
        ) {
            val current = operations.findById(tenantId, operationId)
                ?: error("Required value was null.")
            return toResponseFromRow(current)
        }

        // ── Post-approval re-validation (TOCTOU prevention) ──

        reconcileEntitlements?.invoke(tenantId)

        // From here on the row already exists as PENDING, so every failure goes through
        // failOperation, which marks that row FAILED.
        val mod = modules.moduleDefinitionById(op.moduleId)
            ?: return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.MODULE_NOT_FOUND, "module not found")

        mod.declaredCapabilities.find { it.key == op.capabilityKey }
            ?: return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.CAPABILITY_NOT_FOUND,
                "capability ${op.capabilityKey} not declared")

        // Re-check entitlement
        if (!hasActiveEntitlement(op.tenantId, op.moduleId)) {
            return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.ENTITLEMENT_DENIED,
                "no active entitlement")
        }

        // Re-check assignment
        val asg = modules.assignment(op.tenantId, op.callerId, op.moduleId)
        // The assignment is looked up again by tenant, caller and module, and it must still be
        // ACTIVE.
        if (asg == null || asg.status != AssignmentStatusDto.ACTIVE) {
            return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.ASSIGNMENT_DENIED,
                "no active assignment for caller/module")
        }
        asg.connectionId?.let { expectedConnectionId ->
            if (expectedConnectionId != op.connectionId) {
                return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.ASSIGNMENT_DENIED,
                    "connection is not assigned to this caller")
            }
        }

        // Re-check connection readiness
        val conn = connections.resolve(op.tenantId, op.connectionId)
        // Only readiness is checked here; that the connection still belongs to the module is
        // checked again inside executeApproved.
        if (conn.readiness != ConnectionReadinessDto.READY) {
            return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.CONNECTION_NOT_READY,
                "connection readiness is ${conn.readiness}: ${conn.readinessReason}")
        }

        // return inside run leaves resumeAfterApproval directly when no connector is registered
        // for the module key.
        val connector = connectorRegistry.connectorFor(mod.key) ?: run {
            return failOperation(op.operationId, toReq(op), now, CapabilityErrorDto.CONNECTOR_NOT_FOUND,
                "no connector registered for module ${mod.key}")
        }

        // Grant, governed mode and commercial authorization are re-checked in executeApproved.
        return executeApproved(
            op.operationId,
            toReq(op),
            now,
            mod,
            connector,
            rowAlreadyPersisted = true,
            approvalSatisfied = true,
        )
    }

    // ── Internal helpers ──

    private suspend fun executeApproved(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        mod: ModuleDefinitionDetailDto,
        connector: ModuleConnector,
        rowAlreadyPersisted: Boolean = false,
        approvalSatisfied: Boolean = false,
    ): InvokeCapabilityResponse {
        // Persist the pending row unless the approval flow already created it.
        if (!rowAlreadyPersisted) {
            // Resumed operations pass rowAlreadyPersisted, so their existing row is not inserted a
            // second time. Every failure after this point goes through failOperation, which
            // updates the row.
            persistPending(opId, req, now)
        }

        // The refresh is repeated here because this path serves resumed operations, possibly long
        // after invoke, as well as fresh calls.
        reconcileEntitlements?.invoke(req.tenantId)

        if (runtimeEntitlementGate !is RuntimeCommercialAuthorizationGate) {
            // The legacy gate is asked again even for a fresh invoke that has just passed it; a
            // denial at this point marks the stored row FAILED rather than GATE_DENIED.
            val revalidationGate = runtimeEntitlementGate.evaluate(
                tenantId = req.tenantId,
                actorId = req.callerId,
                requestedResource = "${req.moduleId}:${req.capabilityKey}",
                correlationId = req.correlationId,
            )
            if (!revalidationGate.allowed) {
                return failOperation(
                    opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED,
                    "post-approval revalidation denied: ${revalidationGate.denialReason}",
                )
            }
        }

        // Re-validate entitlement
        if (!hasActiveEntitlement(req.tenantId, req.moduleId)) {
            // The entitlement rule is the same as in invoke, but the message names post-approval
            // revalidation even on a first-time execution.
            return failOperation(opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED,
                "post-approval revalidation: entitlement no longer active")
        }

        // Re-validate assignment + grant
        val revalidationAsg = modules.assignment(req.tenantId, req.callerId, req.moduleId)
        if (revalidationAsg == null || revalidationAsg.status != AssignmentStatusDto.ACTIVE) {
            return failOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED,
                "post-approval revalidation: assignment no longer active")
        }
        revalidationAsg.connectionId?.let { expectedConnectionId ->
            if (expectedConnectionId != req.connectionId) {
                return failOperation(opId, req, now, CapabilityErrorDto.ASSIGNMENT_DENIED,
                    "post-approval revalidation: assigned connection changed")
            }
        }

        // The grant is read again from the newly loaded assignment, so a grant removed or set to
        // DENIED after approval stops execution.
        val revalidationGrant = revalidationAsg.grants.find { it.capabilityKey == req.capabilityKey }
        if (revalidationGrant == null || revalidationGrant.grantMode == GrantModeDto.DENIED) {
            return failOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                "post-approval revalidation: grant revoked or denied")
        }

        val revalidationCap = mod.declaredCapabilities.find { it.key == req.capabilityKey }
        // Example: a write capability whose grant was changed from COMMAND to READ after approval
        // fails here as AUTHORITY_DENIED.
        if (revalidationCap != null && revalidationCap.write && revalidationGrant.grantMode == GrantModeDto.READ) {
            return failOperation(opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                "post-approval revalidation: grant downgraded to READ for write capability")
        }
        // Governed mode is evaluated again with the capability's write flag, using the same
        // workflow-first rule as invoke.
        modeDecision(req, revalidationCap?.write == true)?.let { decision ->
            if (!decision.allowed) {
                return failOperation(
                    opId, req, now, CapabilityErrorDto.AUTHORITY_DENIED,
                    "post-approval revalidation: operating mode denied: ${decision.denialReason}",
                )
            }
        }

        // Module ownership and readiness are checked together here, which covers both the
        // fresh-invoke path and the resume path.
        val currentConnection = connections.resolve(req.tenantId, req.connectionId)
        if (currentConnection.moduleId != req.moduleId || currentConnection.readiness != ConnectionReadinessDto.READY) {
            return failOperation(opId, req, now, CapabilityErrorDto.CONNECTION_NOT_READY,
                "post-approval revalidation: connection no longer ready for this module")
        }
        // With a non-commercial gate this returns null and execution continues; a commercial
        // decision can deny the call or ask for approval.
        val requestCommercialDecision = evaluateCommercialAuthorization(
            req = req,
            module = mod,
            connection = currentConnection,
        )
        if (requestCommercialDecision != null && !requestCommercialDecision.allowed) {
            return failOperation(
                opId, req, now, CapabilityErrorDto.ENTITLEMENT_DENIED,
                "commercial authorization denied: ${requestCommercialDecision.reasonCode}",
            )
        }
        // Approval is requested when the grant needs it or the commercial decision asks for it,
        // unless approval has already been satisfied. Because the row exists, requestApproval
        // updates it to WAITING_APPROVAL.
        if (!approvalSatisfied &&
            (revalidationGrant.grantMode == GrantModeDto.APPROVAL_REQUIRED ||
                requestCommercialDecision?.approvalRequired == true)
        ) {
            return requestApproval(opId, req, now, mod, operationAlreadyPersisted = true)
        }

        // A connection without a resolvable credential fails as PROVIDER_AUTH_EXPIRED before the
        // row is ever marked EXECUTING.
        val (credential, runtimeContext) = resolveCredential(req, mod) ?: run {
            return failOperation(opId, req, now, CapabilityErrorDto.PROVIDER_AUTH_EXPIRED,
                "credential could not be resolved")
        }

        val executionMode = currentConnection.executionMode.toDomain()

        // For cloud-managed connections, verify the host has a cloud-backed vault
        if (executionMode == ConnectionExecutionMode.CLOUD_MANAGED && !cloudSecrets.isCloudBacked()) {
            return failOperation(opId, req, now, CapabilityErrorDto.CLOUD_AUTHORITY_UNAVAILABLE,
                "cloud-managed connection requires cloud-backed secret authority")
        }

        // Collect evidence and usage side effects
        val entityRefs = mutableListOf<String>()
        // evidenceSummary is a captured var: the connector's last recordSummary call wins, and an
        // empty string means no summary was recorded.
        var evidenceSummary = ""
        val usageUnits = mutableListOf<Pair<String, Long>>()

        val evidenceCollector = object : EvidenceCollector {
            override fun recordProviderEntityRef(ref: String) {
                entityRefs += ref
            }

            override fun recordSummary(summary: String) {
                evidenceSummary = summary
            }
        }
        val usageCollector = UsageCollector { unitType, amount ->
            usageUnits.add(unitType to amount)
        }
        // The connector reaches the credential only through this accessor, which returns the value
        // parsed above.
        val credentialAccessor = CredentialAccessor { credential }

        // operationKey is set to the capability key. The deadline is 30 seconds after this moment,
        // not after the operation started.
        val context = ConnectorExecutionContext(
            tenantId = TenantId(req.tenantId),
            moduleId = Id(req.moduleId),
            connectionId = Id(req.connectionId),
            callerId = req.callerId,
            capabilityKey = req.capabilityKey,
            operationKey = req.capabilityKey,
            correlationId = req.correlationId,
            executionMode = executionMode,
            deadline = Clock.System.now() + Duration.parse("30s"),
            credential = credentialAccessor,
            http = safeHttpClient,
            evidence = evidenceCollector,
            usage = usageCollector,
            providerIdentity = currentConnection.providerIdentity,
            providerEnvironment = currentConnection.environment.name,
            providerRuntimeContext = runtimeContext,
        )

        // The row is marked EXECUTING and the started event is sent only after all gates and the
        // credential checks have passed.
        updateStatus(req.tenantId, opId, OperationStatusDto.EXECUTING)
        broadcastStarted(req, opId)

        val result = try {
            connector.execute(context, req.input)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope can cancel; this path makes
            // no status update.
            throw e
        } catch (e: SafeHttpResponseTooLargeException) {
            // An oversized provider response fails the operation without recording any usage.
            return failOperation(
                opId,
                req,
                Clock.System.now(),
                CapabilityErrorDto.PROVIDER_RESPONSE_TOO_LARGE,
                e.message.orEmpty(),
            )
        } catch (e: Throwable) {
            // Any other exception records one failed usage unit before the operation is marked
            // INTERNAL_ERROR, with the exception message copied into the error text.
            recordUsage(req, 1, currentConnection, false)
            return failOperation(opId, req, Clock.System.now(), CapabilityErrorDto.INTERNAL_ERROR,
                "connector threw: ${e.message}")
        }

        // Only SUCCEEDED results produce evidence. Any other status is stored as the connector
        // reported it; for example, OUTCOME_UNKNOWN stays OUTCOME_UNKNOWN.
        if (result.status == OperationStatus.SUCCEEDED) {
            // h) Sanitize output
            val sanitizedData = sanitiseResult(result)
            // The hash is computed over the sanitised items, so keys removed by sanitiseResult do
            // not affect it.
            val resultHash = hashResult(sanitizedData)

            // i) Persist evidence
            val evidenceId = recordEvidence(req, now, entityRefs, evidenceSummary, resultHash)

            // i2) Record usage
            recordUsage(req, result.usageUnits, currentConnection, true)

            // i3) Record audit
            val auditSummary = evidenceSummary.ifBlank { "ok" }
            // The audit summary uses the connector's summary, or ok when none was recorded.
            recordAudit(req, "CAPABILITY_EXECUTED", "capability ${req.capabilityKey} executed: $auditSummary")

            // The final update stores the evidence id and the summary in one write, after evidence
            // and usage have been stored.
            updateStatus(req.tenantId, opId, OperationStatusDto.SUCCEEDED,
                evidenceId = evidenceId, resultSummary = evidenceSummary)
            broadcastCompleted(req, opId, evidenceId)

            return InvokeCapabilityResponse(
                ok = true,
                operationId = opId,
                status = OperationStatusDto.SUCCEEDED,
                result = sanitizedData.toDto(),
                evidenceId = evidenceId,
                correlationId = req.correlationId,
                retryAfterMillis = null,
                approvalId = null,
            )
        } else {
            val errDomain = result.error
            // A failed result without an error code is reported as INTERNAL_ERROR.
            val errDto = errDomain?.toDto() ?: CapabilityErrorDto.INTERNAL_ERROR
            // The result's usage units are recorded for failures too, as at least one unit,
            // because recordUsage raises zero or negative amounts to 1.
            recordUsage(req, result.usageUnits, currentConnection, false)
            recordAudit(req, "CAPABILITY_FAILED", "capability ${req.capabilityKey} failed: ${result.errorMessage}")
            updateStatus(req.tenantId, opId, result.status.toDto(),
                error = errDto, errorMessage = result.errorMessage, retryAfter = result.retryAfterMillis)
            broadcastFailed(req, opId, errDto)
            return InvokeCapabilityResponse(
                ok = false,
                operationId = opId,
                status = result.status.toDto(),
                error = errDto,
                errorMessage = result.errorMessage,
                correlationId = req.correlationId,
                retryAfterMillis = result.retryAfterMillis,
            )
        }
    }

    /**
     * Overload that takes tenant, caller, capability and correlation id from the request;
     * executeApproved uses it.
     */
    private fun evaluateCommercialAuthorization(
        req: InvokeCapabilityRequest,
        module: ModuleDefinitionDetailDto,
        connection: TenantConnectionDto,
    ): CommercialAuthorizationEvaluateResponse? {
        return evaluateCommercialAuthorization(
            tenantId = req.tenantId,
            callerId = req.callerId,
            module = module,
            connection = connection,
            capabilityKey = req.capabilityKey,
            correlationId = req.correlationId,
        )
    }

    /**
     * Evaluate the attributable commercial provider grant without side effects.
     * Non-commercial fixtures deliberately return null and therefore retain
     * their already-selected legacy approval behaviour.
     */
    private fun evaluateCommercialAuthorization(
        tenantId: String,
        callerId: String,
        module: ModuleDefinitionDetailDto,
        connection: TenantConnectionDto,
        capabilityKey: String,
        correlationId: String,
    ): CommercialAuthorizationEvaluateResponse? {
        // Returns null, meaning the commercial gate gives no opinion, when the gate is not
        // commercial or the capability is not declared on the module. Discovery treats null as
        // denied, while executeApproved lets execution continue.
        val gate = runtimeEntitlementGate
            as? RuntimeCommercialAuthorizationGate
            ?: return null
        val capability = module.declaredCapabilities.find { it.key == capabilityKey } ?: return null
        // requiredPermission is the first non-blank token of the connection's scope summary, split
        // on commas and whitespace. Example: "read write, admin" gives read; a null or all-blank
        // summary gives the capability key.
        val scope = connection.scopeSummary
            ?.split(Regex("[,\\s]+"))
            ?.firstOrNull { it.isNotBlank() }
            ?: capabilityKey
        // Unlike the legacy gate, this resource string uses the module key. The tenant id also
        // serves as the account id, and the capability key fills both integration and service
        // class.
        return gate.evaluateCommercialAuthorization(
            CommercialAuthorizationEvaluateRequest(
                tenantId = tenantId,
                actorId = callerId,
                requestedResource = "${module.key}:$capabilityKey",
                correlationId = correlationId,
                accountId = tenantId,
                operationEligible = true,
                entitlement = CommercialAuthorizationEntitlementRequirement(module.key, "MODULE"),
                connection = CommercialAuthorizationIntegrationRequirement(
                    connectionId = connection.id,
                    assignedAgentRef = callerId,
                    integrationClass = capabilityKey,
                    serviceClass = capabilityKey,
                    requiredPermission = scope,
                    authorityClass = if (capability.write) "WRITE" else "READ",
                ),
            ),
        )
    }

    /**
     * Opens a MODULE_CAPABILITY approval that targets the operation id, then records the operation
     * as WAITING_APPROVAL. operationAlreadyPersisted decides between updating the row
     * executeApproved inserted and inserting a new one.
     */
    private fun requestApproval(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        mod: ModuleDefinitionDetailDto,
        operationAlreadyPersisted: Boolean = false,
    ): InvokeCapabilityResponse {
        when (val approvalResult = approvals.request(
            kind = "MODULE_CAPABILITY",
            targetId = opId,
            requestedBy = req.callerId,
            summary = "${req.capabilityKey} on ${mod.name} by ${req.callerId}",
        )) {
            is ApprovalService.Result.Ok -> {
                val approval = approvalResult.value
                // Persist operation as waiting for approval
                if (operationAlreadyPersisted) {
                    // Positional arguments follow the repository's order: error, message and
                    // approval id, then evidence id, retry time and summary left null.
                    operations.updateStatus(
                        req.tenantId,
                        opId,
                        OperationStatusDto.WAITING_APPROVAL,
                        CapabilityErrorDto.APPROVAL_REQUIRED,
                        "approval required for capability ${req.capabilityKey}",
                        approval.id,
                        null,
                        null,
                        null,
                    )
                } else {
                    persistWaitingApproval(opId, req, now, approval.id)
                }
                // The waiting event carries the approval id, the same id returned in the response.
                broadcastWaitingApproval(req, opId, approval.id)
                return InvokeCapabilityResponse(
                    ok = false,
                    operationId = opId,
                    status = OperationStatusDto.WAITING_APPROVAL,
                    error = CapabilityErrorDto.APPROVAL_REQUIRED,
                    errorMessage = "approval required for capability ${req.capabilityKey}",
                    correlationId = req.correlationId,
                    approvalId = approval.id,
                )
            }

            is ApprovalService.Result.Failure -> {
                val errorMessage = "could not create approval request: ${approvalResult.message}"
                // If no approval can be created, an existing row is marked FAILED, while a fresh
                // request gets a GATE_DENIED row; both report INTERNAL_ERROR with the service's
                // message.
                return if (operationAlreadyPersisted) {
                    failOperation(
                        opId = opId,
                        req = req,
                        now = now,
                        error = CapabilityErrorDto.INTERNAL_ERROR,
                        message = errorMessage,
                    )
                } else {
                    denyOperation(
                        opId = opId,
                        req = req,
                        now = now,
                        error = CapabilityErrorDto.INTERNAL_ERROR,
                        message = errorMessage,
                    )
                }
            }
        }
    }

    /**
     * A missing entitlement is inactive. Example: an ACTIVE entitlement whose validUntil was one
     * minute ago is inactive, while one with a null validUntil stays active.
     */
    private fun hasActiveEntitlement(tenantId: String, moduleId: String): Boolean {
        val entitlement = modules.entitlement(tenantId, moduleId) ?: return false
        return entitlement.status == EntitlementStatusDto.ACTIVE &&
            (entitlement.validUntil?.let { Clock.System.now() < it } ?: true)
    }

    /**
     * Returns the first problem found, checking the fields in the order listed, or null when the
     * request may go ahead.
     */
    private fun validateInput(req: InvokeCapabilityRequest): Pair<CapabilityErrorDto, String>? {
        if (req.tenantId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "tenantId is blank"
        if (req.moduleId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "moduleId is blank"
        if (req.connectionId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "connectionId is blank"
        if (req.capabilityKey.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "capabilityKey is blank"
        if (req.callerId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "callerId is blank"
        if (req.idempotencyKey.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "idempotencyKey is blank"
        if (req.correlationId.isBlank()) return CapabilityErrorDto.INVALID_INPUT to "correlationId is blank"
        // Check for forbidden keys in input
        val forbiddenKeys = setOf("secretRef", "secret_ref", "authHeader", "authorization", "providerUrl", "provider_url")
        // Every offending key is listed in the message, e.g. input contains forbidden keys:
        // [authHeader, providerUrl].
        val violationList = req.input.keys.filter { it in forbiddenKeys }
        if (violationList.isNotEmpty()) {
            return CapabilityErrorDto.INVALID_INPUT to "input contains forbidden keys: $violationList"
        }
        return null
    }

    /**
     * Pairs the credential with the provider runtime details parsed from the same blob.
     */
    private data class ResolvedCredential(
        val credential: CloudCredential,
        val runtimeContext: ProviderRuntimeContext,
    )

    /**
     * A null blob from the connection service becomes null here, which executeApproved reports as
     * PROVIDER_AUTH_EXPIRED.
     */
    private fun resolveCredential(
        req: InvokeCapabilityRequest,
        mod: ModuleDefinitionDetailDto,
    ): ResolvedCredential? {
        val blob = connections.resolveCredentialForTrustedRuntime(req.tenantId, mod.id, req.connectionId)
            ?: return null
        return parseCredentialBlob(blob)
    }

    private fun parseCredentialBlob(blob: String): ResolvedCredential {
        // A blob starting with { is read field by field as JSON. Anything else is taken whole as
        // an API key, with an empty runtime context.
        if (blob.startsWith("{")) {
            // For fields with two spellings, the camelCase key is tried first and the snake_case
            // key second.
            val accessToken = extractString(blob, "accessToken") ?: extractString(blob, "access_token")
            val refreshToken = extractString(blob, "refreshToken") ?: extractString(blob, "refresh_token")
            val apiKey = extractString(blob, "apiKey")
            val bearerToken = extractString(blob, "bearerToken")
            val expiresAt = extractLong(blob, "expiresAtEpochMillis") ?: extractLong(blob, "expires_at")
            val instanceUrl = extractString(blob, "instanceUrl") ?: extractString(blob, "instance_url")
            // The account id is the first of several account-id keys that is present, tried in the
            // order listed.
            val providerAccountId =
                extractString(blob, "providerAccountId")
                ?: extractString(blob, "hub_id")
                ?: extractString(blob, "hubId")
                ?: extractString(blob, "org_id")
                ?: extractString(blob, "orgId")
                ?: extractString(blob, "cloudId")
                ?: extractString(blob, "cloudid")
            val credential = CloudCredential(
                accessToken = accessToken,
                refreshToken = refreshToken,
                apiKey = apiKey,
                bearerToken = bearerToken,
                expiresAtEpochMillis = expiresAt,
            )
            return ResolvedCredential(
                credential = credential,
                runtimeContext = ProviderRuntimeContext(
                    instanceUrl = instanceUrl,
                    providerAccountId = providerAccountId,
                    grantedScopes = extractScopeList(blob),
                ),
            )
        }
        return ResolvedCredential(
            credential = CloudCredential(apiKey = blob),
            runtimeContext = ProviderRuntimeContext(),
        )
    }

    /**
     * scope is tried before scopes. Example: "a b,c" and "a, b c" both give [a, b, c], because
     * empty pieces between adjacent separators are dropped.
     */
    private fun extractScopeList(json: String): List<String> {
        val raw = extractString(json, "scope") ?: extractString(json, "scopes") ?: return emptyList()
        return raw.split(' ', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Returns the characters between the quotes of the first match for this key anywhere in the
     * text, without unescaping them; a missing key gives null.
     */
    private fun extractString(json: String, key: String): String? {
        val regex = """"$key"\s*:\s*"([^"]*)"""".toRegex()
        return regex.find(json)?.groupValues?.get(1)
    }

    private fun extractLong(json: String, key: String): Long? {
        // Only an unquoted run of digits matches. A quoted number gives null, and so does a value
        // beyond Long range, through toLongOrNull.
        val regex = """"$key"\s*:\s*(\d+)""".toRegex()
        return regex.find(json)?.groupValues?.get(1)?.toLongOrNull()
    }

    /**
     * Removes every item key that contains secret, token, auth or password in any letter case,
     * e.g. accessToken and AuthorName; all other entries keep their values.
     */
    private fun sanitiseResult(result: ConnectorOperationResult): ResultPage {
        // Strip any keys that might contain secrets or forbidden data
        val sanitizedItems = result.data.items.map { item ->
            item.filterKeys { key ->
                !key.contains("secret", ignoreCase = true) &&
                !key.contains("token", ignoreCase = true) &&
                !key.contains("auth", ignoreCase = true) &&
                !key.contains("password", ignoreCase = true)
            }
        }
        // copy keeps nextCursor and hasMore from the connector's page.
        return result.data.copy(items = sanitizedItems)
    }

    private fun recordEvidence(
        req: InvokeCapabilityRequest,
        now: Instant,
        entityRefs: List<String>,
        summary: String,
        resultHash: String,
    ): String {
        val evidenceId = newEvidenceId()
        // occurredAt is the now captured when invoke or the resume started, not the moment the
        // connector finished.
        evidenceRepo.insert(EvidenceRow(
            evidenceId = evidenceId,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            connectionId = req.connectionId,
            operationKey = req.capabilityKey,
            capabilityKey = req.capabilityKey,
            correlationId = req.correlationId,
            callerId = req.callerId,
            providerEntityRefs = entityRefs,
            resultSummary = summary.ifBlank { "capability ${req.capabilityKey} executed" },
            resultHash = resultHash,
            occurredAt = now,
        ))
        return evidenceId
    }

    /**
     * Builds a canonical string before hashing: each item's keys are sorted, entries are joined as
     * k=v with commas, and items are joined with |. Example: items {b=2, a=1} and {c=3} hash the
     * string a=1,b=2|c=3, giving a 64-character lowercase hex digest.
     */
    private fun hashResult(page: ResultPage): String {
        val raw = page.items.joinToString("|") { item ->
            item.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(raw.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    private fun recordUsage(
        req: InvokeCapabilityRequest,
        usageUnits: Long,
        connection: TenantConnectionDto,
        succeeded: Boolean,
    ) {
        // Example: a connector that reports 0 or -5 units is recorded as 1 unit in both ledgers.
        val units = maxOf(usageUnits, 1L)
        // The key is derived only from request fields, so recording the same request again gives
        // the same commercial idempotency key.
        val commercialUsageKey = stableCommercialUsageKey(req)
        // Local operating ledger — independent of cloud availability.
        modules.recordUsage(
            id = "usage-" + UUID.randomUUID().toString().take(12),
            tenantId = req.tenantId,
            connectionId = req.connectionId,
            agentId = req.callerId,
            operationKey = req.capabilityKey,
            billingMetric = "PER_OPERATION",
            units = units,
        )
        // Commercial audience ledger is a separate, idempotent, best-effort
        // forwarding path. It never changes the completed provider outcome.
        val commercialEvent = RuntimeUsageEvent(
            tenantId = req.tenantId,
            actorId = req.callerId,
            meterKey = "CAPABILITY_OPERATION",
            quantity = units,
            correlationId = req.correlationId,
            sourceReference = "capability-operation:$commercialUsageKey",
            connectionId = req.connectionId,
            idempotencyKey = commercialUsageKey,
            callerUserId = req.callerId,
            moduleKey = req.moduleId,
            capabilityKey = req.capabilityKey,
            providerKey = connection.providerIdentity,
            usageClass = "CAPABILITY_OPERATION",
            usageUnit = "COUNT",
            evidenceState = if (succeeded) "ACCEPTED" else "REJECTED",
            sourceComponent = "HOST_RUNTIME",
        )
        // Only RuntimeException is caught, and it is logged with just the exception class name;
        // other Throwables still propagate to the caller.
        try {
            runtimeEntitlementGate.recordUsage(commercialEvent)
        } catch (error: RuntimeException) {
            logger.warning(
                "Commercial usage forwarding failed after a completed capability operation " +
                    "(${error::class.simpleName}); provider outcome is preserved",
            )
        }
    }

    /**
     * Seven request fields are joined with a fixed separator, hashed with SHA-256, and the first
     * 48 hex characters (24 bytes) are kept after a fixed prefix.
     */
    private fun stableCommercialUsageKey(req: InvokeCapabilityRequest): String {
        val basis = listOf(
            req.tenantId,
            req.connectionId,
            req.callerId,
            req.moduleId,
            req.capabilityKey,
            req.correlationId,
            req.idempotencyKey ?: "",
        ).joinToString(separator = "\u001f")
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(basis.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return "capability-usage-v1:${digest.take(48)}"
    }

    /**
     * Audit ids are audit- followed by the first 12 characters of a random UUID; the caller id is
     * recorded as the actor.
     */
    private fun recordAudit(req: InvokeCapabilityRequest, eventType: String, summary: String) {
        modules.recordAudit(
            id = "audit-" + UUID.randomUUID().toString().take(12),
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            action = eventType,
            actor = req.callerId,
            summary = summary,
        )
    }

    /**
     * Records a gate denial. For a known tenant it inserts a GATE_DENIED row, writes an audit
     * record and broadcasts; for an unknown tenant it only broadcasts. Either way the response has
     * status GATE_DENIED.
     */
    private fun denyOperation(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        error: CapabilityErrorDto,
        message: String,
    ): InvokeCapabilityResponse {
        if (modules.tenantById(req.tenantId) == null) {
            broadcastFailed(req, opId, error)
            return toResponse(opId, req.correlationId, false,
                OperationStatusDto.GATE_DENIED, error, message)
        }
        persistDenied(opId, req, OperationStatusDto.GATE_DENIED, error, message)
        recordAudit(req, "CAPABILITY_GATE_DENIED", "gate denied: $message")
        broadcastFailed(req, opId, error)
        return toResponse(opId, req.correlationId, false, OperationStatusDto.GATE_DENIED, error, message)
    }

    /**
     * Marks an existing row FAILED, then audits and broadcasts. In this class it is called only
     * after the operation's row has been written, whereas denyOperation inserts a new row.
     */
    private fun failOperation(
        opId: String,
        req: InvokeCapabilityRequest,
        now: Instant,
        error: CapabilityErrorDto,
        message: String,
    ): InvokeCapabilityResponse {
        updateStatus(req.tenantId, opId, OperationStatusDto.FAILED, error = error, errorMessage = message)
        recordAudit(req, "CAPABILITY_FAILED", message)
        broadcastFailed(req, opId, error)
        return toResponse(opId, req.correlationId, false, OperationStatusDto.FAILED, error, message)
    }

    /**
     * The input is stored as JSON so that a later resume can rebuild it through toReq.
     */
    private fun persistPending(opId: String, req: InvokeCapabilityRequest, now: Instant) {
        operations.insert(ModuleOperationRow(
            operationId = opId,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            connectionId = req.connectionId,
            capabilityKey = req.capabilityKey,
            operationKey = req.capabilityKey,
            callerId = req.callerId,
            callerType = req.callerType.name,
            status = OperationStatusDto.PENDING,
            error = null,
            errorMessage = null,
            idempotencyKey = req.idempotencyKey,
            correlationId = req.correlationId,
            approvalId = null,
            evidenceId = null,
            retryAfterMillis = null,
            resultSummary = null,
            inputJson = serialiseInput(req.input),
            createdAt = now,
            updatedAt = now,
        ))
    }

    /**
     * Reads the clock itself and uses that one reading for both timestamps.
     */
    private fun persistDenied(
        opId: String,
        req: InvokeCapabilityRequest,
        status: OperationStatusDto,
        error: CapabilityErrorDto,
        message: String,
    ) {
        val now = Clock.System.now()
        operations.insert(ModuleOperationRow(
            operationId = opId,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            connectionId = req.connectionId,
            capabilityKey = req.capabilityKey,
            operationKey = req.capabilityKey,
            callerId = req.callerId,
            callerType = req.callerType.name,
            status = status,
            error = error,
            errorMessage = message,
            idempotencyKey = req.idempotencyKey,
            correlationId = req.correlationId,
            approvalId = null,
            evidenceId = null,
            retryAfterMillis = null,
            resultSummary = null,
            createdAt = now,
            updatedAt = now,
        ))
    }

    /**
     * Inserts the row for a fresh approval-gated request, with its input serialised, so the
     * resumed execution receives the same input.
     */
    private fun persistWaitingApproval(opId: String, req: InvokeCapabilityRequest, now: Instant, approvalId: String) {
        operations.insert(ModuleOperationRow(
            operationId = opId,
            tenantId = req.tenantId,
            moduleId = req.moduleId,
            connectionId = req.connectionId,
            capabilityKey = req.capabilityKey,
            operationKey = req.capabilityKey,
            callerId = req.callerId,
            callerType = req.callerType.name,
            status = OperationStatusDto.WAITING_APPROVAL,
            error = CapabilityErrorDto.APPROVAL_REQUIRED,
            errorMessage = "waiting for approval",
            idempotencyKey = req.idempotencyKey,
            correlationId = req.correlationId,
            approvalId = approvalId,
            evidenceId = null,
            retryAfterMillis = null,
            resultSummary = null,
            inputJson = serialiseInput(req.input),
            createdAt = now,
            updatedAt = now,
        ))
    }

    /**
     * Pass-through to the repository. The named defaults let callers set only the fields they
     * change, and nulls are passed on as given.
     */
    private fun updateStatus(
        tenantId: String,
        opId: String,
        status: OperationStatusDto,
        error: CapabilityErrorDto? = null,
        errorMessage: String? = null,
        approvalId: String? = null,
        evidenceId: String? = null,
        retryAfter: Long? = null,
        resultSummary: String? = null,
    ) {
        operations.updateStatus(tenantId, opId, status, error, errorMessage, approvalId, evidenceId, retryAfter, resultSummary)
    }

    // ── Broadcast ──

    private fun broadcastStarted(req: InvokeCapabilityRequest, opId: String) {
        // permissionKey repeats the capability key.
        broadcaster.broadcast(EventEnvelope(
            type = EventType.MODULE_OPERATION_STARTED,
            timestamp = Clock.System.now(),
            payload = EventPayload.ModuleOperationStarted(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityKey = req.capabilityKey,
                permissionKey = req.capabilityKey,
                agentId = req.callerId,
                callerType = req.callerType.name,
                correlationId = req.correlationId,
            ),
        ))
    }

    private fun broadcastWaitingApproval(req: InvokeCapabilityRequest, opId: String, approvalId: String) {
        broadcaster.broadcast(EventEnvelope(
            type = EventType.MODULE_OPERATION_WAITING_APPROVAL,
            timestamp = Clock.System.now(),
            payload = EventPayload.ModuleOperationWaitingApproval(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                permissionKey = req.capabilityKey,
                agentId = req.callerId,
                approvalId = approvalId,
                correlationId = req.correlationId,
            ),
        ))
    }

    private fun broadcastCompleted(req: InvokeCapabilityRequest, opId: String, evidenceId: String) {
        broadcaster.broadcast(EventEnvelope(
            type = EventType.MODULE_OPERATION_COMPLETED,
            timestamp = Clock.System.now(),
            payload = EventPayload.ModuleOperationCompleted(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityKey = req.capabilityKey,
                permissionKey = req.capabilityKey,
                agentId = req.callerId,
                evidenceId = evidenceId,
                correlationId = req.correlationId,
            ),
        ))
    }

    /**
     * Failure events carry the error enum's name, not the message text.
     */
    private fun broadcastFailed(req: InvokeCapabilityRequest, opId: String, error: CapabilityErrorDto) {
        broadcaster.broadcast(EventEnvelope(
            type = EventType.MODULE_OPERATION_FAILED,
            timestamp = Clock.System.now(),
            payload = EventPayload.ModuleOperationFailed(
                operationId = opId,
                tenantId = req.tenantId,
                moduleId = req.moduleId,
                connectionId = req.connectionId,
                capabilityKey = req.capabilityKey,
                agentId = req.callerId,
                error = error.name,
                correlationId = req.correlationId,
            ),
        ))
    }

    // ── Response builders ──

    private fun toResponse(
        operationId: String,
        correlationId: String,
        ok: Boolean,
        status: OperationStatusDto,
        error: CapabilityErrorDto? = null,
        errorMessage: String? = null,
        approvalId: String? = null,
        evidenceId: String? = null,
        retryAfterMillis: Long? = null,
    ): InvokeCapabilityResponse {
        // result is always null here; only the success branch of executeApproved returns result
        // data.
        return InvokeCapabilityResponse(
            ok = ok,
            operationId = operationId,
            status = status,
            result = null,
            error = error,
            errorMessage = errorMessage,
            evidenceId = evidenceId,
            correlationId = correlationId,
            retryAfterMillis = retryAfterMillis,
            approvalId = approvalId,
        )
    }

    private fun toResponseFromRow(row: ModuleOperationRow): InvokeCapabilityResponse {
        // ok is true only for SUCCEEDED rows. No stored result is returned, so idempotent replays
        // report only status, ids and error fields.
        return InvokeCapabilityResponse(
            ok = row.status == OperationStatusDto.SUCCEEDED,
            operationId = row.operationId,
            status = row.status,
            result = null,
            error = row.error,
            errorMessage = row.errorMessage,
            evidenceId = row.evidenceId,
            correlationId = row.correlationId,
            retryAfterMillis = row.retryAfterMillis,
            approvalId = row.approvalId,
        )
    }

    /**
     * Ids are a prefix plus the first 16 characters of a random UUID string, which include its
     * first two hyphens.
     */
    private fun newOperationId(): String = "op-" + UUID.randomUUID().toString().take(16)
    private fun newEvidenceId(): String = "ev-" + UUID.randomUUID().toString().take(16)

    private companion object {
        // Logger named after this class; only commercial usage forwarding failures are logged
        // through it.
        val logger: Logger = Logger.getLogger(CapabilityExecutionService::class.java.name)
    }
}
