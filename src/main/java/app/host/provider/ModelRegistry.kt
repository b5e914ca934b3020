/*
 * Keeps provider and model rows in the database in line with what each provider reports, chooses
 * the model a run should use, and forwards chat calls to an adapter that ModelProviderFactory
 * builds anew for each call. Management actions go through idempotent or idempotentSuspend. These
 * replay a result stored in provider_action when a key comes back with the same fingerprint and
 * refuse it when the fingerprint differs. Test and refresh actions also raise a per-provider
 * in-flight counter, which removeProvider checks before deleting anything. Model choice gathers
 * candidate ids in priority order and takes the first that passes both the assignment and
 * capability checks. Calls to a model first go through usable, which throws when the model or its
 * provider cannot be used.
 */
package app.host.provider

import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelUpsert
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.RefreshProviderRequest
import app.shared.contracts.http.RemoveProviderRequest
import app.shared.contracts.http.RemoveProviderResponse
import app.shared.contracts.http.SetModelEnabledRequest
import app.shared.contracts.http.SetModelEnabledResponse
import app.shared.contracts.http.SetProviderEnabledRequest
import app.shared.contracts.http.SetProviderEnabledResponse
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.TestModelResult
import app.shared.contracts.http.TestProviderRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The configured providers and their models: discovery, health, enablement, idempotent actions,
 * the choice of a model for a run, and streamed calls to it. Model rows are keyed by a stable id
 * derived from the provider and the provider's model name. A model is usable when it and its
 * provider are enabled and its last discovery found it.
 */
class ModelRegistry(
    private val db: Database,
    private val providers: ProviderRepository,
    private val assignments: ModelAssignmentRepository,
    private val factory: ModelProviderFactory,
    private val agentModels: (agentId: String) -> AgentModelAssignmentsDto? = { null },
    private val clock: Clock = Clock.System,
) {
    // Ok.replayed is true when the value was decoded from an earlier stored action rather than
    // produced by running the action now.
    sealed class ActionResult<out T> {
        data class Ok<T>(val value: T, val replayed: Boolean = false) : ActionResult<T>()

        data class Failure(val code: String, val message: String) : ActionResult<Nothing>()
    }

    // NotFound means the provider row is missing. Unavailable covers health other than ONLINE as
    // well as a failed model listing.
    sealed class RefreshResult {
        data class Refreshed(val models: List<ModelDefinitionDto>) : RefreshResult()

        data class Unavailable(val reason: String) : RefreshResult()

        data object NotFound : RefreshResult()
    }

    // Busy means a test or refresh is in flight, Blocked lists the models still assigned
    // somewhere, and Rejected carries a code such as VALIDATION, NOT_FOUND or STATE_CONFLICT.
    sealed class ProviderRemovalResult {
        /** [credentialRef] is the stored credential still to delete; [storageKey] keys that deletion's record. */
        data class Removed(val response: RemoveProviderResponse, val credentialRef: String?, val storageKey: String) : ProviderRemovalResult()

        data object Busy : ProviderRemovalResult()

        data class Blocked(val assignedModelIds: List<String>) : ProviderRemovalResult()

        data class Rejected(val code: String, val message: String) : ProviderRemovalResult()
    }

    // modelRowId is the registry row id, while modelId is the name handed to the adapter when
    // calling the model.
    sealed class ResolvedModel {
        data class Resolved(
            val modelRowId: String,
            val modelId: String,
            val displayName: String,
            val providerId: String,
            val executionLocation: ExecutionLocation,
        ) : ResolvedModel()

        data class None(val reason: String) : ResolvedModel()
    }

    /** One step of [complete]: the final step carries the provider's token counts. */
    data class Completion(val isDone: Boolean, val inputTokens: Long?, val outputTokens: Long?)

    /** The idempotent provider-configuration store, on the same database. */
    val providerActions: ProviderActionRepository by lazy { ProviderActionRepository(db) }

    // Test and refresh actions in flight per provider; removal waits for none.
    private val activeActions = ConcurrentHashMap<String, AtomicInteger>()

    // ── Reads ───────────────────────────────────────────────────────────────

    fun listProviders(): List<ProviderDto> = providers.listProviders()

    // Reads go straight to the repository, so every call sees the current stored state.
    fun provider(id: String): ProviderDto? = providers.provider(id)

    fun listModels(): List<ModelDefinitionDto> = providers.listModels()

    // Scans the whole model list on each call, and the helpers below call it repeatedly.
    fun model(id: String): ModelDefinitionDto? = listModels().firstOrNull { it.id == id }

    // Same lookup as model(id).
    fun find(id: String): ModelDefinitionDto? = model(id)

    /** Why [modelId] cannot be assigned, or null when it can. */
    fun modelAssignmentFailure(modelId: String): String? {
        // Checks run in a fixed order and the first failure wins. For example, a disabled model
        // under a disabled provider reports the provider.
        val model = model(modelId) ?: return "model is not registered: $modelId"
        val provider = provider(model.providerId) ?: return "provider of model $modelId is not configured"
        return when {
            !provider.enabled -> "provider ${provider.label} is disabled"
            !model.enabled -> "model is disabled: $modelId"
            !model.available -> "model is unavailable: $modelId"
            else -> null
        }
    }

    // ── Model management ────────────────────────────────────────────────────

    fun setModelEnabled(id: String, request: SetModelEnabledRequest): ActionResult<SetModelEnabledResponse> =
        idempotent("model-enabled", request.idempotencyKey, actionFingerprint(id, request.enabled.toString()), null, SetModelEnabledResponse.serializer()) {
            // A missing model fails before anything changes. Since only Ok results are recorded, a
            // retry with the same key runs again instead of replaying the failure.
            if (model(id) == null) return@idempotent ActionResult.Failure("NOT_FOUND", "model not found")
            enableModel(id, request.enabled)
            // Read back so the response carries the stored flag and the revision after the bump.
            val updated = checkNotNull(model(id))
            ActionResult.Ok(SetModelEnabledResponse(id, updated.enabled, updated.revision))
        }

    // Returns true when a row matched. The revision goes up on every call, even when the flag
    // already had that value.
    fun enableModel(id: String, enabled: Boolean): Boolean =
        db.execute(
            "UPDATE model_definition SET enabled = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
            listOf(if (enabled) 1 else 0, clock.now().toString(), id),
        ) > 0

    /** A blank name clears the user's override, so the provider's name shows again. */
    fun renameModel(id: String, displayName: String?) {
        // Trimmed and cut to 120 characters, and an empty result stores null. For example, "   "
        // becomes "" and then null, which clears the override.
        db.execute(
            "UPDATE model_definition SET user_display_name_override = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
            listOf(displayName?.trim()?.take(120)?.ifEmpty { null }, clock.now().toString(), id),
        )
    }

    suspend fun testModel(id: String, request: TestModelRequest): ActionResult<TestModelResult> {
        // The model is looked up before the idempotency wrapper, so an unknown id is neither
        // recorded nor counted. Looking it up first also supplies the provider id that the busy
        // counter and the stored record use.
        val model = model(id) ?: return ActionResult.Failure("NOT_FOUND", "model not found")
        // The fingerprint covers the model id and the prompt. A null prompt gives the same
        // fingerprint as an empty one.
        return idempotentSuspend("model-test", request.idempotencyKey, actionFingerprint(id, request.prompt.orEmpty()), model.providerId, TestModelResult.serializer()) {
            val provider = provider(model.providerId) ?: return@idempotentSuspend ActionResult.Failure("NOT_FOUND", "provider not found")
            if (!provider.enabled) return@idempotentSuspend ActionResult.Failure("UNAVAILABLE", "provider ${provider.label} is disabled")
            // A null or blank prompt falls back to DEFAULT_TEST_PROMPT.
            val prompt = request.prompt?.takeIf { it.isNotBlank() } ?: DEFAULT_TEST_PROMPT
            val started = System.nanoTime()
            val result = try {
                val text = StringBuilder()
                // The whole reply must arrive within TEST_TIMEOUT_MS. The adapter is built for
                // this call only.
                withTimeout(TEST_TIMEOUT_MS) { adapter(provider).streamChat(model.modelId, prompt).collect { text.append(it) } }
                val latency = (System.nanoTime() - started) / 1_000_000
                // A blank reply is a failed test, yet it keeps the measured latency.
                if (text.isBlank()) {
                    TestModelResult(false, "", latency, "model returned an empty response")
                } else {
                    // Only the first PREVIEW_CHARS characters of a successful reply are returned.
                    TestModelResult(true, text.toString().take(PREVIEW_CHARS), latency)
                }
            } catch (failure: CancellationException) {
                // A timeout becomes a failed test result. Any other cancellation is rethrown so
                // that the caller's cancellation still propagates.
                if (failure is kotlinx.coroutines.TimeoutCancellationException) {
                    TestModelResult(false, "", null, "model did not answer within ${TEST_TIMEOUT_MS / 1000} s")
                } else {
                    throw failure
                }
            } catch (failure: Exception) {
                // Any other error becomes a failed result whose message comes from
                // ProviderHttp.reason.
                TestModelResult(false, "", null, ProviderHttp.reason(failure))
            }
            // A failed test is still an Ok action and gets recorded, so reusing the key with the
            // same request replays that failure.
            ActionResult.Ok(result)
        }
    }

    // ── Provider management ─────────────────────────────────────────────────

    fun setProviderEnabled(id: String, request: SetProviderEnabledRequest): ActionResult<SetProviderEnabledResponse> =
        idempotent("provider-enabled", request.idempotencyKey, actionFingerprint(id, request.enabled.toString()), id, SetProviderEnabledResponse.serializer()) {
            // As with models, a missing provider fails without being recorded. The provider id is
            // passed so the stored record names it.
            if (provider(id) == null) return@idempotent ActionResult.Failure("NOT_FOUND", "provider not found")
            db.execute(
                "UPDATE provider_config SET enabled = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
                listOf(if (request.enabled) 1 else 0, clock.now().toString(), id),
            )
            // Read back so the response carries the new revision.
            val updated = checkNotNull(provider(id))
            ActionResult.Ok(SetProviderEnabledResponse(id, updated.enabled, updated.revision))
        }

    /** Probes the provider and stores the health it reports. */
    suspend fun testProvider(id: String, request: TestProviderRequest): ActionResult<ProviderDto> {
        // Checked outside the wrapper so an unknown provider is neither recorded nor counted as
        // busy.
        if (provider(id) == null) return ActionResult.Failure("NOT_FOUND", "provider not found")
        // The fingerprint covers only the provider id, so any repeat with the same key and
        // provider replays the stored health.
        return idempotentSuspend("provider-test", request.idempotencyKey, actionFingerprint(id), id, ProviderDto.serializer()) {
            val provider = provider(id) ?: return@idempotentSuspend ActionResult.Failure("NOT_FOUND", "provider not found")
            // probe turns every failure except cancellation into a HealthResult, so health is
            // stored even when the provider is offline.
            val health = probe(provider)
            providers.updateHealth(id, health.status, health.message, clock.now().toString())
            ActionResult.Ok(checkNotNull(provider(id)))
        }
    }

    /** Re-discovers the provider's models; answers the provider's models after the refresh. */
    suspend fun refreshProvider(id: String, request: RefreshProviderRequest): ActionResult<List<ModelDefinitionDto>> {
        if (provider(id) == null) return ActionResult.Failure("NOT_FOUND", "provider not found")
        // The same key for a different provider is refused as an idempotency conflict, because the
        // fingerprint is the provider id.
        return idempotentSuspend("provider-refresh", request.idempotencyKey, actionFingerprint(id), id, ListSerializer(ModelDefinitionDto.serializer())) {
            when (val refreshed = refreshProvider(id)) {
                is RefreshResult.Refreshed -> ActionResult.Ok(refreshed.models)
                is RefreshResult.Unavailable -> ActionResult.Failure("PROVIDER_UNAVAILABLE", refreshed.reason)
                // The provider can vanish between the precheck and the refresh, so NotFound is
                // still handled here.
                RefreshResult.NotFound -> ActionResult.Failure("NOT_FOUND", "provider not found")
            }
        }
    }

    /**
     * Checks health, then lists the provider's models. Listed models are stored as available;
     * stored models the provider no longer lists become unavailable. New local models start
     * enabled, new cloud models disabled until an administrator enables them.
     */
    suspend fun refreshProvider(providerId: String): RefreshResult {
        // A missing provider returns before the in-flight counter is touched.
        val provider = provider(providerId) ?: return RefreshResult.NotFound
        // While this runs, removeProvider sees a positive counter and answers Busy.
        return busy(providerId) {
            val now = clock.now()
            val health = probe(provider)
            // Health is stored before the status decides what happens next, so even an unreachable
            // provider records why.
            providers.updateHealth(providerId, health.status, health.message, now.toString())
            // Only ONLINE continues. DEGRADED also stops here, before any model rows change.
            if (health.status != HealthStatus.ONLINE) return@busy RefreshResult.Unavailable(health.message ?: "provider is ${health.status}")
            // A listing failure leaves the stored models untouched. Cancellation is rethrown
            // rather than reported as Unavailable.
            val discovered = try {
                adapter(provider).listModels()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                return@busy RefreshResult.Unavailable("model discovery failed: ${ProviderHttp.reason(failure)}")
            }
            // Existing rows keyed by row id serve two purposes: keeping the administrator's
            // enabled flag and finding models that were not reported this time.
            val existing = providers.modelsForProvider(providerId).associateBy { it.id }
            val seen = mutableSetOf<String>()
            discovered.forEach { found ->
                val rowId = modelRowId(providerId, found.id)
                // Marked as seen so the sweep below skips it.
                seen += rowId
                // Known rows keep their stored enabled flag, and new rows start enabled only for
                // LOCAL providers. Availability follows textGeneration. codingSuitable is a plain
                // substring test, so an id like "coder-7b" counts because it contains "code".
                providers.upsertModel(
                    ModelUpsert(
                        id = rowId,
                        providerId = providerId,
                        providerType = provider.type,
                        providerDisplayName = provider.label,
                        deploymentName = found.id,
                        displayName = found.displayName,
                        executionLocation = provider.executionLocation,
                        privacyClassification = provider.privacyClassification,
                        enabledByAdmin = existing[rowId]?.enabled ?: (provider.executionLocation == ExecutionLocation.LOCAL),
                        chatCapable = found.capabilities.textGeneration,
                        embeddingCapable = false,
                        streamingSupported = found.capabilities.streaming,
                        toolCallingSupported = found.capabilities.tools,
                        structuredOutputSupported = found.capabilities.jsonMode,
                        defaultContextWindow = found.contextWindow,
                        estimatedLatencyMs = health.latencyMs,
                        costMetadata = found.costPerInputKTokens?.let { "inputPerKTokens=$it" },
                        codingSuitable = "code" in found.id.lowercase(),
                        available = found.capabilities.textGeneration,
                        healthStatus = health.status,
                        healthCheckedAtIso = now,
                        unavailableReason = if (found.capabilities.textGeneration) null else "model does not generate text",
                    ),
                )
                // The upsert leaves the vision flag alone; discovery owns it.
                db.execute("UPDATE model_definition SET vision = ? WHERE id = ?", listOf(if (found.capabilities.vision) 1 else 0, rowId))
            }
            // Models missing from this listing are not deleted. They become unavailable with a
            // reason and a revision bump, so their enablement survives and they come back if a
            // later listing reports them again.
            existing.keys.filterNot { it in seen }.forEach { gone ->
                db.execute(
                    "UPDATE model_definition SET available = 0, health_status = ?, failure_reason = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
                    listOf(HealthStatus.UNAVAILABLE.name, "no longer reported by the provider", now.toString(), gone),
                )
            }
            // Re-read from storage, so the list includes both the upserted rows and those just
            // marked unavailable.
            RefreshResult.Refreshed(providers.modelsForProvider(providerId))
        }
    }

    fun removeProvider(id: String, request: RemoveProviderRequest): ProviderRemovalResult {
        // Unlike idempotent, removal always needs a key of at most 200 characters.
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
            return ProviderRemovalResult.Rejected("VALIDATION", "a valid idempotencyKey is required")
        }
        val storageKey = "provider-remove:${request.idempotencyKey}"
        // The fingerprint covers the id and the expected revision. An absent revision contributes
        // an empty string.
        val fingerprint = actionFingerprint(id, request.expectedRevision?.toString().orEmpty())
        // The replay check runs before the existence check, so repeating a finished removal
        // returns its stored response even though the provider is gone. A replay passes a null
        // credentialRef, so the caller is not asked to delete the credential again.
        storedAction(storageKey)?.let { (storedFingerprint, json) ->
            if (storedFingerprint != fingerprint) {
                return ProviderRemovalResult.Rejected("IDEMPOTENCY_CONFLICT", "idempotencyKey was already used for a different removal")
            }
            return ProviderRemovalResult.Removed(ProviderHttp.json.decodeFromString(RemoveProviderResponse.serializer(), json), null, storageKey)
        }
        val provider = provider(id) ?: return ProviderRemovalResult.Rejected("NOT_FOUND", "provider not found")
        // Optimistic concurrency applies only when the caller sent a revision.
        if (request.expectedRevision != null && request.expectedRevision != provider.revision) {
            return ProviderRemovalResult.Rejected("STATE_CONFLICT", "provider changed since it was read")
        }
        // Any in-flight test or refresh makes removal answer Busy instead of waiting.
        if ((activeActions[id]?.get() ?: 0) > 0) return ProviderRemovalResult.Busy
        val modelIds = providers.modelsForProvider(id).map { it.id }
        val assigned = assignedModelIds(modelIds)
        // Any assignment blocks the removal, whether it is a model_assignment row or an Agent tier
        // column.
        if (assigned.isNotEmpty()) return ProviderRemovalResult.Blocked(assigned)
        // credentialRemoved reports that a credential was configured. The deletion itself is left
        // to the caller through Removed.credentialRef.
        val response = RemoveProviderResponse(id, modelIds, credentialRemoved = provider.credentialRef != null)
        // Model rows, the provider row and the action record are written in one transaction, so a
        // failure leaves none of them half-done. The models are deleted before their provider.
        db.transaction { c ->
            c.prepareStatement("DELETE FROM model_definition WHERE provider_id = ?").use { it.setString(1, id); it.executeUpdate() }
            c.prepareStatement("DELETE FROM provider_config WHERE id = ?").use { it.setString(1, id); it.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO provider_action(idempotency_key, action_type, fingerprint, provider_id, result_json, created_at) VALUES(?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, storageKey); ps.setString(2, "REMOVE"); ps.setString(3, fingerprint); ps.setString(4, id)
                ps.setString(5, ProviderHttp.json.encodeToString(RemoveProviderResponse.serializer(), response))
                ps.setString(6, clock.now().toString())
                ps.executeUpdate()
            }
        }
        // On this first run, Removed carries the credentialRef still to delete.
        return ProviderRemovalResult.Removed(response, provider.credentialRef, storageKey)
    }

    // ── Choosing a model ────────────────────────────────────────────────────

    /**
     * The first usable model meeting [required], tried in order: the conversation's assignment,
     * the Agent's primary, fallback and offline models, then the application default.
     * [instructionId] only names the run in the reason given when nothing fits.
     */
    suspend fun resolveModelForRun(
        agentId: String,
        conversationId: String?,
        instructionId: String?,
        required: RequiredCapabilities,
    ): ResolvedModel {
        // A conversation assignment, when present, takes priority over everything else.
        val conversationModel = conversationId?.let(::conversationAssignment)
        // The order is conversation, then Agent primary, fallback and offline, then the
        // application default. Duplicate ids are dropped in firstUsable.
        val candidates = listOfNotNull(conversationModel) + agentTiers(agentId, agentModels(agentId)) + listOfNotNull(assignments.applicationDefault())
        // The subject only shapes the reason text when no candidate fits.
        return firstUsable(candidates, required, instructionId?.let { "instruction $it" } ?: "Agent $agentId")
    }

    /** A conversation without an Agent (Quick Chat): its own assignment, then the application default. */
    fun resolveModelForConversation(conversationId: String, required: RequiredCapabilities): ResolvedModel =
        firstUsable(
            listOfNotNull(conversationAssignment(conversationId), assignments.applicationDefault()),
            required,
            "conversation $conversationId",
        )

    /** As [resolveModelForRun], from an Agent's model tiers as given rather than as stored. */
    suspend fun resolveModelSnapshotForRun(
        agentId: String,
        models: AgentModelAssignmentsDto,
        required: RequiredCapabilities,
    ): ResolvedModel =
        firstUsable(
            listOfNotNull(models.primaryModelId, models.fallbackModelId, models.offlineModelId) + listOfNotNull(assignments.applicationDefault()),
            required,
            "Agent $agentId",
        )

    // ── Calling a model ─────────────────────────────────────────────────────

    fun streamChat(modelRowId: String, prompt: String): Flow<String> = flow {
        // The usability check runs only when the flow is collected, and any failure is thrown from
        // inside the flow.
        val (provider, model) = usable(modelRowId)
        adapter(provider).streamChat(model.modelId, prompt).collect { emit(it) }
    }

    fun streamChatWithUsage(modelRowId: String, prompt: String): Flow<ModelStreamEvent> = flow {
        val (provider, model) = usable(modelRowId)
        adapter(provider).streamChatWithUsage(model.modelId, prompt).collect { emit(it) }
    }

    fun streamChatMultimodal(modelRowId: String, prompt: String, images: List<ProviderImage>): Flow<String> = flow {
        val (provider, model) = usable(modelRowId)
        adapter(provider).streamChatMultimodal(model.modelId, prompt, images).collect { emit(it) }
    }

    // Throws, rather than returning false, when the model is not usable.
    suspend fun supportsVision(modelRowId: String): Boolean {
        val (provider, model) = usable(modelRowId)
        return adapter(provider).supportsVision(model.modelId)
    }

    /** Streams [prompt] to [model] of [provider], handing each delta to [onDelta]. */
    suspend fun stream(provider: ProviderDto, model: ModelDefinitionDto, prompt: String, onDelta: (String) -> Unit) {
        // This checks the flags on the given DTOs as they are, without reading the database again.
        check(provider.enabled && model.enabled && model.available) { "model ${model.id} is not usable" }
        adapter(provider).streamChat(model.modelId, prompt).collect { onDelta(it) }
    }

    /**
     * Refuses an input whose UTF-8 size (an upper bound of its tokens) plus [output] tokens does not
     * fit the model's context, or a model that is not usable.
     */
    suspend fun requireBoundedDeliveryInput(modelId: String, input: String, output: Int) {
        // Called for its throw: an unusable model fails before the budget is checked.
        usable(modelId)
        require(output > 0) { "The bounded output budget must be positive" }
        // A missing or non-positive capacity is an error. For example, with a capacity of 8000, an
        // input of 7000 bytes plus an output of 1000 fits, while 1001 does not.
        val capacity = db.queryList("SELECT context_capacity FROM model_definition WHERE id = ?", listOf(modelId)) { it.getLong(1) }
            .firstOrNull()?.takeIf { it > 0 } ?: error("The model's context capacity is unknown")
        require(input.toByteArray(Charsets.UTF_8).size.toLong() + output <= capacity) {
            "The bounded delivery input does not fit the model context"
        }
    }

    /**
     * A bounded structured chat: the answer must follow [schema], stop within [timeoutMs] and stay
     * within about [outputBound] tokens (four characters each).
     */
    fun streamBoundedDeliveryChat(
        modelId: String,
        prompt: String,
        outputBound: Int,
        timeoutMs: Long,
        schema: JsonObject,
    ): Flow<ModelStreamEvent> = flow {
        // The budget check covers the caller's prompt, not the schema text appended below.
        requireBoundedDeliveryInput(modelId, prompt, outputBound)
        val (provider, model) = usable(modelId)
        val request = prompt + "\n\nAnswer with one JSON object only, matching this JSON schema:\n" +
            ProviderHttp.json.encodeToString(JsonObject.serializer(), schema)
        // Characters are counted against four per token. With an outputBound of 500, the limit is
        // 2000 characters, and the delta that passes it throws before it is emitted.
        var produced = 0L
        // The timeout covers the whole stream, not each delta.
        withTimeout(timeoutMs) {
            adapter(provider).streamChatWithUsage(model.modelId, request).collect { event ->
                if (event is ModelStreamEvent.Text) {
                    produced += event.delta.length
                    require(produced <= outputBound.toLong() * 4) { "The bounded proposal exceeded its output budget" }
                }
                emit(event)
            }
        }
    }

    /** Streams [prompt] (with [images]) to [modelId], giving each delta to [onToken], then reports the token counts. */
    fun complete(
        modelId: String,
        images: List<ProviderImage>,
        prompt: String,
        maxOutputChars: Int?,
        onToken: (String) -> Unit,
    ): Flow<Completion> = flow {
        val (provider, model) = usable(modelId)
        val adapter = adapter(provider)
        var produced = 0
        // The multimodal path gets no usage, so its final Completion carries null counts.
        if (images.isNotEmpty()) {
            adapter.streamChatMultimodal(model.modelId, prompt, images).collect { delta ->
                produced += delta.length
                // The bound is checked before onToken, so a delta that goes over it is never
                // delivered.
                require(maxOutputChars == null || produced <= maxOutputChars) { "model output exceeded its bound" }
                onToken(delta)
                // Each delta yields one Completion that is not done.
                emit(Completion(false, null, null))
            }
            emit(Completion(true, null, null))
            return@flow
        }
        var input: Long? = null
        var output: Long? = null
        adapter.streamChatWithUsage(model.modelId, prompt).collect { event ->
            when (event) {
                is ModelStreamEvent.Text -> {
                    produced += event.delta.length
                    require(maxOutputChars == null || produced <= maxOutputChars) { "model output exceeded its bound" }
                    onToken(event.delta)
                    emit(Completion(false, null, null))
                }
                is ModelStreamEvent.Usage -> {
                    // If more than one Usage arrives, the last one wins.
                    input = event.counts.promptTokens.toLong()
                    output = event.counts.completionTokens.toLong()
                }
            }
        }
        // The done step is always emitted, with null counts when the provider reported none.
        emit(Completion(true, input, output))
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private fun adapter(provider: ProviderDto): ModelProviderAdapter = factory.create(ProviderConfig.of(provider))

    // Unsupported types are answered without building an adapter. Any other failure, including one
    // from factory.create, becomes UNAVAILABLE, while cancellation still propagates.
    private suspend fun probe(provider: ProviderDto): HealthResult = try {
        if (!factory.supports(provider.type)) {
            HealthResult(HealthStatus.UNAVAILABLE, "provider type ${provider.type} is not supported on this host", null)
        } else {
            adapter(provider).checkHealth()
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        HealthResult(HealthStatus.UNAVAILABLE, ProviderHttp.reason(failure), null)
    }

    // Throws with the first reason the model cannot be used, so every call path fails the same
    // way.
    private fun usable(modelRowId: String): Pair<ProviderDto, ModelDefinitionDto> {
        val model = model(modelRowId) ?: error("model is not registered: $modelRowId")
        val provider = provider(model.providerId) ?: error("provider of model $modelRowId is not configured")
        modelAssignmentFailure(modelRowId)?.let { error(it) }
        return provider to model
    }

    private fun firstUsable(candidates: List<String>, required: RequiredCapabilities, subject: String): ResolvedModel {
        // distinct keeps the first occurrence. For example, [a, b, a] is tried as [a, b], and if a
        // is disabled and b passes, b is resolved.
        val tried = candidates.distinct()
        if (tried.isEmpty()) return ResolvedModel.None("no model is assigned to $subject or as the application default")
        val reasons = mutableListOf<String>()
        for (id in tried) {
            // Capability flags are checked only for a model that passes the assignment checks.
            val failure = modelAssignmentFailure(id) ?: capabilityFailure(id, required)
            if (failure != null) {
                reasons += failure
                continue
            }
            val model = checkNotNull(model(id))
            return ResolvedModel.Resolved(model.id, model.modelId, model.displayName, model.providerId, model.executionLocation)
        }
        // Every skipped candidate's reason is joined with "; ".
        return ResolvedModel.None("no usable model for $subject: ${reasons.joinToString("; ")}")
    }

    private fun capabilityFailure(id: String, required: RequiredCapabilities): String? {
        // Flags are read from the row as 1 or 0. The first missing capability is reported, in the
        // order streaming, tools, vision.
        val flags = db.queryList("SELECT streaming, tool_call, vision FROM model_definition WHERE id = ?", listOf(id)) {
            Triple(it.getInt(1) == 1, it.getInt(2) == 1, it.getInt(3) == 1)
        }.firstOrNull() ?: return "model is not registered: $id"
        return when {
            required.requiresStreaming && !flags.first -> "model $id does not stream"
            required.requiresToolUse && !flags.second -> "model $id does not support tools"
            required.requiresVision && !flags.third -> "model $id does not accept images"
            else -> null
        }
    }

    // The newest row wins, and id breaks ties between rows with the same created_at.
    private fun conversationAssignment(conversationId: String): String? =
        db.queryList(
            "SELECT model_id FROM model_assignment WHERE level = ? AND conversation_id = ? ORDER BY created_at DESC, id DESC",
            listOf(ModelAssignmentLevel.CONVERSATION.name, conversationId),
        ) { it.getString(1) }.firstOrNull()

    // An explicit model assignment for a tier wins over the tier stored on the Agent itself.
    private fun agentTiers(agentId: String, stored: AgentModelAssignmentsDto?): List<String> {
        // For each level, the newest explicit row wins over the tier stored on the Agent. Levels
        // with neither are dropped.
        val explicit = assignments.listForAgent(agentId).groupBy { it.level }.mapValues { (_, rows) -> rows.maxBy { it.createdAt }.modelId }
        return listOfNotNull(
            explicit[ModelAssignmentLevel.AGENT_PRIMARY] ?: stored?.primaryModelId,
            explicit[ModelAssignmentLevel.AGENT_FALLBACK] ?: stored?.fallbackModelId,
            explicit[ModelAssignmentLevel.AGENT_OFFLINE] ?: stored?.offlineModelId,
        )
    }

    private fun assignedModelIds(modelIds: List<String>): List<String> {
        // The empty check avoids building "IN ()", which is not valid SQL.
        if (modelIds.isEmpty()) return emptyList()
        val marks = modelIds.joinToString(",") { "?" }
        // The second query repeats the id list three times, once for each IN list's placeholders.
        val assigned = db.queryList("SELECT DISTINCT model_id FROM model_assignment WHERE model_id IN ($marks)", modelIds) { it.getString(1) } +
            db.queryList(
                "SELECT default_model_id, fallback_model_id, offline_model_id FROM agent_definition " +
                    "WHERE default_model_id IN ($marks) OR fallback_model_id IN ($marks) OR offline_model_id IN ($marks)",
                modelIds + modelIds + modelIds,
            ) { listOfNotNull(it.getString(1), it.getString(2), it.getString(3)) }.flatten()
        // The filter is needed because an Agent row matched through one column may carry other
        // models in its other columns.
        return assigned.filter { it in modelIds }.distinct().sorted()
    }

    private suspend fun <T> busy(providerId: String, block: suspend () -> T): T {
        // Incremented before the block and decremented in finally, so a failure or cancellation
        // never leaves the provider looking busy. Counters stay in the map once created.
        val counter = activeActions.computeIfAbsent(providerId) { AtomicInteger() }
        counter.incrementAndGet()
        try {
            return block()
        } finally {
            counter.decrementAndGet()
        }
    }

    // Returns the stored fingerprint and result JSON for the key, or null when no action was
    // recorded.
    private fun storedAction(storageKey: String): Pair<String, String>? =
        db.queryList("SELECT fingerprint, result_json FROM provider_action WHERE idempotency_key = ?", listOf(storageKey)) {
            it.getString(1) to it.getString(2)
        }.firstOrNull()

    // The result is stored as JSON through the given serializer, which replay uses to decode it.
    private fun <T> record(storageKey: String, actionType: String, fingerprint: String, providerId: String?, value: T, serializer: KSerializer<T>) {
        db.execute(
            "INSERT INTO provider_action(idempotency_key, action_type, fingerprint, provider_id, result_json, created_at) VALUES(?,?,?,?,?,?)",
            listOf(storageKey, actionType, fingerprint, providerId, ProviderHttp.json.encodeToString(serializer, value), clock.now().toString()),
        )
    }

    // A blank key runs the action without replay protection; a reused key with another request is refused.
    private fun <T> idempotent(
        action: String,
        key: String,
        fingerprint: String,
        providerId: String?,
        serializer: KSerializer<T>,
        block: () -> ActionResult<T>,
    ): ActionResult<T> {
        // Too long is refused. A blank key runs the block with no replay and no record.
        if (key.length > 200) return ActionResult.Failure("VALIDATION", "idempotencyKey is too long")
        if (key.isBlank()) return block()
        val storageKey = "$action:$key"
        replay(storageKey, fingerprint, serializer)?.let { return it }
        val result = block()
        // Only Ok results are recorded, so a failed action can be retried with the same key.
        if (result is ActionResult.Ok) record(storageKey, action, fingerprint, providerId, result.value, serializer)
        return result
    }

    private suspend fun <T> idempotentSuspend(
        action: String,
        key: String,
        fingerprint: String,
        providerId: String?,
        serializer: KSerializer<T>,
        block: suspend () -> ActionResult<T>,
    ): ActionResult<T> {
        // The suspending variant always requires a key, unlike idempotent.
        if (key.isBlank() || key.length > 200) return ActionResult.Failure("VALIDATION", "a valid idempotencyKey is required")
        val storageKey = "$action:$key"
        replay(storageKey, fingerprint, serializer)?.let { return it }
        // Counted as busy only when a provider id is given.
        val result = if (providerId != null) busy(providerId) { block() } else block()
        if (result is ActionResult.Ok) record(storageKey, action, fingerprint, providerId, result.value, serializer)
        return result
    }

    private fun <T> replay(storageKey: String, fingerprint: String, serializer: KSerializer<T>): ActionResult<T>? {
        // An unknown key returns null, and the caller then runs the action.
        val (storedFingerprint, json) = storedAction(storageKey) ?: return null
        if (storedFingerprint != fingerprint) {
            return ActionResult.Failure("IDEMPOTENCY_CONFLICT", "idempotencyKey was already used for a different request")
        }
        // The decode uses the same serializer that record used to store the value.
        return ActionResult.Ok(ProviderHttp.json.decodeFromString(serializer, json), replayed = true)
    }

    // The first 24 hex characters of the fingerprint, so the same provider and model name always
    // map to the same row across refreshes.
    private fun modelRowId(providerId: String, providerModelId: String): String =
        "model-" + actionFingerprint(providerId, providerModelId).take(24)

    private companion object {
        const val DEFAULT_TEST_PROMPT = "Reply with the single word OK."
        // 60 seconds, shown as "60 s" in the timeout message.
        const val TEST_TIMEOUT_MS = 60_000L
        const val PREVIEW_CHARS = 200
    }
}
