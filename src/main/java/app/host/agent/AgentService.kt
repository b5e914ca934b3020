/*
 * Manages a workspace's Agent definitions: listing, creating, updating, duplicating, enabling,
 * deleting and test-running them, with live availability worked out on every profile it returns.
 * Each write goes through a repository idempotency helper keyed by a caller action key and the
 * request serialized with defaults. A replayed request returns the stored result and emits no
 * event. A fresh change is persisted first and only then broadcast as realtime events. Agent tests
 * are admitted through the test history store, run against the model the registry resolves,
 * recorded, and then announced as completed or failed.
 */
package app.host.agent

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentActionRejectedException
import app.host.persistence.AgentCreatePersistenceResult
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.AgentTestAdmission
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.TestHistoryRepository
import app.host.persistence.requirePersonalAgentScope
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.host.provider.actionFingerprint
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentAuthorityDto
import app.shared.contracts.http.AgentAvailabilityDto
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentStatusDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.SetAgentEnabledRequest
import app.shared.contracts.http.TestAgentRequest
import app.shared.contracts.http.TestAgentResult
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.UpdateAgentRequest

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Agent registry operations. Create/update/enable persist their state before
 * any realtime notification is emitted.
 */
class AgentService(
    private val definitions: AgentDefinitionRepository,
    private val runs: AgentRunRepository,
    private val registry: ModelRegistry,
    private val assignments: ModelAssignmentRepository,
    private val testHistory: TestHistoryRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val workspaceId: () -> String,
) {

    /**
     * Used by testAgent when the request carries no prompt, so a bare test still sends a short,
     * cheap request to the model.
     */
    private companion object {
        private const val DEFAULT_TEST_PROMPT = "Hello. Confirm you are ready: respond with a single short sentence."
    }

    /**
     * Encoding defaults makes an omitted field and an explicitly defaulted field serialize the
     * same way, so the idempotency fingerprint and stored request text do not change when a client
     * starts sending defaults.
     */
    private val requestJson = Json { encodeDefaults = true }

    /** Default authority for the current caller. */
    fun authority(): AgentAuthorityDto = AgentAuthorityDto()

    /**
     * List Agents with search/filter and live availability. [query] matches
     * name/role/persona; [enabledOnly] filters enabled Agents; both optional.
     */
    fun list(query: String? = null, enabledOnly: Boolean? = null): List<AgentProfileDto> =
        definitions.list()
            .filter { it.workspaceId == workspaceId() }
            .filter { p ->
                (query.isNullOrBlank()
                    || "${p.name} ${p.persona.role} ${p.persona.persona}".contains(query, ignoreCase = true)) &&
                    (enabledOnly == null || p.enabled == enabledOnly)
            }
            .map { it.copy(availability = availability(it)) }

    /**
     * A profile from another workspace comes back as null, so callers cannot tell it apart from a
     * missing Agent.
     */
    fun profile(id: String): AgentProfileDto? = definitions.profile(id)
        ?.takeIf { it.workspaceId == workspaceId() }
        ?.let { it.copy(availability = availability(it)) }

    /**
     * Create a personal-scoped Agent. A caller-owned [CreateAgentRequest.idempotencyKey]
     * makes retries or duplicate submissions return the first result.
     */
    fun create(req: CreateAgentRequest): AgentProfileDto {
        // The scope check runs before any validation or id generation, so a non-personal request
        // fails without touching storage.
        requirePersonalAgentScope(req.scope, req.organisationTenantId)
        validateKey(req.idempotencyKey)
        validateFields(req.name, req.persona, req.limits, req.models)
        // A fresh id is minted on every call; on a replay the repository's stored agentId is used
        // instead and this one is discarded.
        val id = "agent-${UUID.randomUUID()}"
        // The registry's assignment check is passed in so model validation happens inside the same
        // persistence step as the idempotency record.
        val result = definitions.createIdempotently(
            workspaceId(),
            id,
            req,
            registry::modelAssignmentFailure,
        )
        return when (result) {
            is AgentCreatePersistenceResult.Created -> {
                // The profile is re-read from storage so the response and the event reflect what
                // was actually persisted.
                val created = requireNotNull(definitions.profile(result.agentId))
                broadcast(
                    EventType.AGENT_CREATED,
                    EventPayload.AgentCreated(result.agentId, created.name),
                )
                created.copy(availability = availability(created))
            }
            is AgentCreatePersistenceResult.Replayed -> {
                    // A replay returns the first result's stored profile and broadcasts nothing,
                    // so retried submissions do not emit a second AGENT_CREATED; availability is
                    // still recomputed live.
                    val replayed = requireNotNull(definitions.profile(result.agentId))
                    replayed.copy(availability = availability(replayed),
                    )
            }
            is AgentCreatePersistenceResult.UnknownModel -> throw ModelAssignmentRejectedException(
                "VALIDATION",
                "model is not registered: ${result.modelId}",
            )
            is AgentCreatePersistenceResult.UnavailableModel -> throw ModelAssignmentRejectedException(
                "UNAVAILABLE",
                result.reason,
            )
            // The same key with a different request body is rejected rather than silently
            // returning the earlier Agent.
            AgentCreatePersistenceResult.IdempotencyConflict -> throw ModelAssignmentRejectedException(
                "IDEMPOTENCY_CONFLICT",
                "idempotencyKey was already used for a different create-agent request",
            )
        }
    }

    /** Update an Agent (name, role/persona, limits, enabled, models) and broadcast assignment changes. */
    fun update(id: String, req: UpdateAgentRequest): AgentProfileDto? {
        requirePersonalAgentScope(req.scope, req.organisationTenantId)
        // Either a legacy random key (no key and no revision) or a validated key with a positive
        // expected revision.
        val key = mutationKey(req.idempotencyKey, req.expectedRevision)
        validateFields(req.name, req.persona, req.limits, req.models)
        return definitions.mutateIdempotently(
            workspaceId(),
            id,
            "update",
            key,
            requestJson.encodeToString(req),
            req.expectedRevision,
            req.expectedUpdatedAt,
            ::withAvailability,
        ) { current ->
            req.models?.let { requireNewModelSelections(current.models, it) }
            // Runs inside the mutation callback, after the revision check, so model selections are
            // compared against the current stored assignments rather than stale ones.
            requireNotNull(definitions.update(id, req))
        }?.also { result ->
            if (!result.replayed && result.changed) {
                // When models were sent, all three tiers are broadcast, including unchanged or
                // null ones, even if only one tier differs.
                req.models?.let { broadcastAssignments(id, it) }
                broadcast(EventType.AGENT_UPDATED, EventPayload.AgentUpdated(id, result.profile.name, req.enabled))
            }
        }?.profile
    }

    /** Duplicate an Agent under [newName]. */
    fun duplicate(sourceId: String, newName: String): AgentProfileDto? =
        duplicate(sourceId, DuplicateAgentRequest(name = newName))

    /**
     * Only the new name is validated; persona, limits and models are copied from the source by the
     * repository.
     */
    fun duplicate(sourceId: String, request: DuplicateAgentRequest): AgentProfileDto? {
        val key = mutationKey(request.idempotencyKey, request.expectedRevision)
        validateFields(request.name, null, null, null)
        return definitions.mutateIdempotently(
            workspaceId(),
            sourceId,
            "duplicate",
            key,
            requestJson.encodeToString(request),
            request.expectedRevision,
            finalizeResponse = ::withAvailability,
        ) { source ->
            requireNewModelSelections(AgentModelAssignmentsDto(), source.models)
            // Comparing against empty assignments treats every source model as new, so a copy is
            // refused if any source model is unregistered or currently unavailable.
            requireNotNull(definitions.duplicate(sourceId, "agent-${UUID.randomUUID()}", request.name))
        }?.also { result ->
            if (!result.replayed) {
                // Unlike update, this ignores the changed flag: every non-replayed duplicate
                // announces its models and its creation.
                broadcastAssignments(result.profile.id, result.profile.models)
                broadcast(EventType.AGENT_CREATED, EventPayload.AgentCreated(result.profile.id, result.profile.name))
            }
        }?.profile
    }

    /** Emit one model-assignment event per tier. */
    private fun broadcastAssignments(agentId: String, models: AgentModelAssignmentsDto) {
        // Always emits exactly three events in primary, fallback, offline order; a null model id
        // is sent as is for an unassigned tier.
        listOf(
            ModelAssignmentLevel.AGENT_PRIMARY to models.primaryModelId,
            ModelAssignmentLevel.AGENT_FALLBACK to models.fallbackModelId,
            ModelAssignmentLevel.AGENT_OFFLINE to models.offlineModelId,
        ).forEach { (level, modelId) ->
            broadcast(EventType.AGENT_MODEL_ASSIGNMENT_CHANGED,
                EventPayload.AgentModelAssignmentChanged(agentId, level.name, modelId))
        }
    }

    /**
     * The operation name includes the target state, so enable and disable are recorded as
     * different operations in the idempotency store.
     */
    fun setEnabled(
        id: String,
        enabled: Boolean,
        request: SetAgentEnabledRequest = SetAgentEnabledRequest(),
    ): AgentProfileDto? {
        val key = mutationKey(request.idempotencyKey, request.expectedRevision)
        return definitions.mutateIdempotently(
            workspaceId(),
            id,
            "enabled:$enabled",
            key,
            requestJson.encodeToString(request),
            request.expectedRevision,
            finalizeResponse = ::withAvailability,
        ) {
            // The profile is re-read after the write so the finalized response carries the stored
            // enabled flag.
            definitions.setEnabled(id, enabled)
            requireNotNull(definitions.profile(id))
        }?.also { result ->
            if (!result.replayed && result.changed) {
                // Fires only when the stored state actually changed, so disabling an already
                // disabled Agent emits nothing.
                broadcast(
                    if (enabled) EventType.AGENT_ENABLED else EventType.AGENT_DISABLED,
                    if (enabled) EventPayload.AgentEnabled(id) else EventPayload.AgentDisabled(id),
                )
                // Availability is sent from the finalized profile, whose availability was
                // recomputed by withAvailability after the change.
                broadcast(
                    EventType.AGENT_AVAILABILITY_CHANGED,
                    EventPayload.AgentAvailabilityChanged(
                        id,
                        result.profile.availability.available,
                        result.profile.availability.status.name,
                        result.profile.availability.reason,
                    ),
                )
            }
        }?.profile
    }

    /**
     * Delete an Agent. Blocks while the Agent has an active run so an
     * active workflow is never orphaned. Returns NotFound if the Agent does not exist.
     */
    fun delete(id: String): DeleteResult = definitions.transaction {
        // Uses profile(), so an Agent from another workspace is reported as NotFound rather than
        // deleted.
        if (profile(id) == null) return@transaction DeleteResult.NotFound
        // The active-run check and the delete run in the same repository transaction.
        if (runs.activeForAgent(id) != null) {
            return@transaction DeleteResult.Blocked("agent has an active run; stop it first")
        }
        // A false return from the repository is also reported as NotFound.
        if (definitions.delete(id)) DeleteResult.Deleted else DeleteResult.NotFound
    }

    /**
     * Test an Agent through its assigned model with a prompt. Emits started,
     * then completed with latency or failed with a clear reason. A blocked/missing
     * model yields a typed failure rather than a crash.
     */
    suspend fun testAgent(id: String, prompt: String?, idempotencyKey: String): TestAgentResult {
        // Convenience overload that builds a TestAgentRequest with no expected revision.
        return try {
            testAgent(
                id,
                TestAgentRequest(
                    idempotencyKey = idempotencyKey,
                    prompt = prompt,
                ),
            )
        } catch (failure: AgentActionRejectedException) {
            // Only a NOT_FOUND rejection becomes a result; validation and conflict rejections
            // still propagate.
            if (failure.code != "NOT_FOUND") {
                throw failure
            }
            // The not-found result has empty model fields and a LOCAL location, since no Agent
            // exists to supply them.
            failure(id, reason = "Agent not found", modelId = "", modelName = "", exec = ExecutionLocation.LOCAL)
        }
    }

    suspend fun testAgent(id: String, request: TestAgentRequest): TestAgentResult {
        validateKey(request.idempotencyKey)
        val prompt = request.prompt ?: DEFAULT_TEST_PROMPT
        // A null expectedRevision is allowed; 0 or a negative value is rejected along with empty
        // or over-500-character prompts.
        if (prompt.isBlank() || prompt.length > 500 ||
            (request.expectedRevision?.let { it < 1L } ?: false)
        ) {
            throw AgentActionRejectedException(
                "VALIDATION",
                "invalid Agent test prompt or revision",
            )
        }
        // The fingerprint covers the whole request, key and prompt included, so resending the key
        // with another prompt is not a replay.
        val fingerprint = actionFingerprint(
            requestJson.encodeToString(request),
        )
        val admitted = testHistory.admitAgentTest(
            workspaceId = workspaceId(),
            agentId = id,
            key = request.idempotencyKey,
            fingerprint = fingerprint,
            expectedRevision = request.expectedRevision,
        )
        // A replay returns the recorded result without rerunning the model or broadcasting again.
        if (admitted is AgentTestAdmission.Replayed) {
            return admitted.result
        }
        // Any admission that is not a replay is treated as a claim; the claim holds the profile
        // and the storage key for this run.
        val claim = admitted as AgentTestAdmission.Claimed
        val agent = claim.profile
        // Model resolution is only attempted when the Agent is available, so a disabled or busy
        // Agent never reaches the registry.
        val availability = availability(agent)
        val resolution = if (availability.available) {
            registry.resolveModelSnapshotForRun(id, agent.models, RequiredCapabilities())
        } else {
            ModelRegistry.ResolvedModel.None(availability.reason ?: "Agent unavailable")
        }

        val result =
            if (availability.available && resolution is ModelRegistry.ResolvedModel.Resolved) {
                // AGENT_TEST_STARTED is only emitted when a concrete model was resolved.
                broadcast(
                    EventType.AGENT_TEST_STARTED,
                    EventPayload.AgentTestStarted(id, resolution.modelId, resolution.displayName),
                )
                // The claim's storage key is passed to the model test so that call is tied to this
                // admitted test.
                when (
                    val r = registry.testModel(
                        resolution.modelRowId,
                        TestModelRequest(claim.storageKey, prompt),
                    )
                ) {
                    is ModelRegistry.ActionResult.Ok -> {
                        val test = r.value
                        TestAgentResult(
                            agentId = id,
                            modelId = resolution.modelId,
                            modelName = resolution.displayName,
                            executionLocation = resolution.executionLocation,
                            success = test.success,
                            responsePreview = test.responsePreview,
                            latencyMs = test.latencyMs,
                            failureReason = test.failureReason,
                        )
                    }
                    is ModelRegistry.ActionResult.Failure -> failure(
                        id,
                        r.message,
                        resolution.modelId,
                        resolution.displayName,
                        resolution.executionLocation,
                    )
                }
            } else {
                // Availability's reason wins, then the resolver's; for an available Agent whose
                // resolution is None, availability.reason is null, so the resolver's reason is
                // used.
                val reason = availability.reason
                    ?: (resolution as? ModelRegistry.ResolvedModel.None)?.reason
                    ?: "Agent unavailable"
                failure(
                    id,
                    reason,
                    agent.models.primaryModelId.orEmpty(),
                    agent.name,
                    if (agent.isLocal) ExecutionLocation.LOCAL else ExecutionLocation.CLOUD,
                )
            }
        // The result is recorded before either event, so a later replay of this key returns what
        // was broadcast.
        testHistory.completeAgentTest(claim, fingerprint, result)
        // A missing latency is reported as 0 and the preview is cut to 200 characters for the
        // event.
        if (result.success) {
            broadcast(
                EventType.AGENT_TEST_COMPLETED,
                EventPayload.AgentTestCompleted(
                    id,
                    result.modelId,
                    true,
                    result.latencyMs ?: 0,
                    result.responsePreview.take(200),
                ),
            )
        } else {
            // Failed results are expected to carry a reason; failure() always sets one.
            broadcast(
                EventType.AGENT_TEST_FAILED,
                EventPayload.AgentTestFailed(id, requireNotNull(result.failureReason)),
            )
        }
        return result
    }

    /**
     * Live availability. Distinguishes disabled / offline / busy (concurrency
     * limit reached) / available, falling back to the fallback or offline model
     * when the primary cannot be used.
     */
    fun availability(p: AgentProfileDto): AgentAvailabilityDto {
        // Checks run in a fixed order: disabled, then concurrency, then no primary, then primary
        // failure with fallbacks, then available.
        if (!p.enabled) {
            return AgentAvailabilityDto(p.id, false, AgentStatusDto.DISABLED, "agent is disabled")
        }
        val active = runs.activeCountForAgent(p.id)
        // With a concurrency limit of 2 and 2 active runs, the Agent is RUNNING and unavailable
        // with activeTasks = 2.
        if (active >= p.limits.concurrencyLimit) {
            return AgentAvailabilityDto(
                p.id, false, AgentStatusDto.RUNNING,
                "concurrency limit reached", activeTasks = active,
            )
        }
        val primary = p.models.primaryModelId
            ?: return AgentAvailabilityDto(p.id, false, AgentStatusDto.OFFLINE, "no primary model assigned")
        // Fallback then offline model are tried in that order; one usable tier is enough to report
        // AVAILABLE.
        if (registry.modelAssignmentFailure(primary) != null) {
            // Primary unavailable; check the fallback tiers.
            val fallback = listOfNotNull(p.models.fallbackModelId, p.models.offlineModelId)
                .firstOrNull { registry.modelAssignmentFailure(it) == null }
            return if (fallback != null) {
                AgentAvailabilityDto(p.id, true, AgentStatusDto.AVAILABLE, "primary unavailable; fallback available", activeTasks = active)
            } else {
                AgentAvailabilityDto(p.id, false, AgentStatusDto.OFFLINE, "primary model unavailable and no valid fallback", activeTasks = active)
            }
        }
        // With 1 active run and a limit of 2, the Agent is still available but reported as
        // RUNNING.
        val status = if (active > 0) AgentStatusDto.RUNNING else AgentStatusDto.AVAILABLE
        return AgentAvailabilityDto(p.id, true, status, null, activeTasks = active)
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // Each event is stamped with the system clock at send time, which comes after persistence
        // in every caller.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    /**
     * Builds an unsuccessful test result with no preview or latency; used for every failure path.
     */
    private fun failure(
        agentId: String,
        reason: String,
        modelId: String,
        modelName: String,
        exec: ExecutionLocation,
    ) = TestAgentResult(
        agentId = agentId,
        modelId = modelId,
        modelName = modelName,
        executionLocation = exec,
        success = false,
        responsePreview = "",
        latencyMs = null,
        failureReason = reason,
    )

    /**
     * Passed as finalizeResponse so stored profiles, including replayed ones, get current
     * availability before they are returned.
     */
    private fun withAvailability(profile: AgentProfileDto): AgentProfileDto =
        profile.copy(availability = availability(profile))

    private fun validateKey(key: String) {
        // Keys must be 1 to 200 characters; blank keys are rejected even if they have length.
        if (key.isBlank() || key.length > 200) {
            throw AgentActionRejectedException(
                "VALIDATION",
                "action key must contain 1 to 200 characters",
            )
        }
    }

    private fun mutationKey(key: String, revision: Long?): String {
        // A blank key with no revision gets a random key, so every such call counts as new and is
        // never replayed.
        if (key.isBlank() && revision == null) return "legacy-${UUID.randomUUID()}"
        validateKey(key)
        // Otherwise both are required: key "k" with a null revision, or any key with revision 0,
        // is rejected.
        if (revision == null || revision < 1) {
            throw AgentActionRejectedException(
                "VALIDATION",
                "a positive expectedRevision is required",
            )
        }
        return key
    }

    private fun validateFields(
        name: String?,
        persona: AgentPersonaDto?,
        limits: AgentLimitsDto?,
        models: AgentModelAssignmentsDto?,
    ) {
        // The first failing rule wins, so a request with a bad name and bad limits reports only
        // the name.
        val failure = when {
            name != null && (name.isBlank() || name.length > 120) ->
                "Agent name must contain 1 to 120 characters"
            persona != null && persona.role.isBlank() ->
                "Agent role is required"
            // Null system instructions count as length 0; either text over 20,000 characters
            // fails.
            persona != null && persona.persona.length > 20_000 ||
                persona?.systemInstructions?.length ?: 0 > 20_000 ->
                "Agent instructions exceed the supported size"
            // Concurrency must be 1 to 32, child Agents 0 to 32, delegation depth 0 to 16.
            limits != null && (
                limits.concurrencyLimit !in 1..32 ||
                    limits.maxChildAgents !in 0..32 ||
                    limits.maxDelegationDepth !in 0..16
                ) -> "Agent limits exceed the supported bounds"
            // Null ids are allowed here, meaning unchanged or unassigned; only blank ids or ids
            // over 256 characters fail.
            models != null && listOf(
                models.primaryModelId,
                models.fallbackModelId,
                models.offlineModelId,
            ).any { it != null && (it.isBlank() || it.length > 256) } ->
                "model identifiers are invalid"
            else -> null
        }
        // All field errors use the VALIDATION code on AgentActionRejectedException, unlike the
        // model checks below.
        if (failure != null) throw AgentActionRejectedException("VALIDATION", failure)
    }

    private fun requireNewModelSelections(
        current: AgentModelAssignmentsDto,
        requested: AgentModelAssignmentsDto,
    ) {
        // Only tiers whose requested id differs from the current one are checked; distinct avoids
        // checking a model twice when it fills several tiers.
        listOf(
            requested.primaryModelId?.takeIf { it != current.primaryModelId },
            requested.fallbackModelId?.takeIf { it != current.fallbackModelId },
            requested.offlineModelId?.takeIf { it != current.offlineModelId },
        )
            .filterNotNull()
            .distinct()
            .forEach { modelId ->
                if (registry.model(modelId) == null) {
                    // An unknown model is a VALIDATION error; a registered model that cannot be
                    // assigned is UNAVAILABLE.
                    throw ModelAssignmentRejectedException(
                        "VALIDATION",
                        "model is not registered: $modelId",
                    )
                }
                registry.modelAssignmentFailure(modelId)?.let { reason ->
                    throw ModelAssignmentRejectedException("UNAVAILABLE", reason)
                }
            }
    }

    /**
     * Carries a machine-readable code alongside the message; as an IllegalArgumentException it is
     * separate from AgentActionRejectedException.
     */
    class ModelAssignmentRejectedException(val code: String, message: String) : IllegalArgumentException(message)

    /**
     * Outcome of delete: removed, absent or outside the workspace, or refused with a reason.
     */
    sealed class DeleteResult {
        data object Deleted : DeleteResult()
        data object NotFound : DeleteResult()
        /** Active runs block deletion. */
        data class Blocked(val reason: String) : DeleteResult()
    }
}
