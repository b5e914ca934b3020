/*
 * Binds a stored delegation request to already-ready Trello and GitHub connections, then uses that
 * binding to decide whether individual workflow write invocations may run. bind reads the request
 * artifact, checks it against the configured operator mandate, verifies each provider connection
 * and native grant, and persists a binding artifact whose request hash also serves as the
 * delegation epoch. evaluate and exactRunInput re-read and re-validate that binding on every call
 * and match the invocation against live run state. boundedModeDecision then derives an ACTION or
 * ADVISE policy unless a stored policy already denies the action. The binding artifact is the
 * shared state, so bind must succeed before any write is delegated.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.ConnectionReadinessDto
import app.shared.contracts.http.GrantModeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.domain.ActionClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveModeDecision
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import java.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * When nativeWriterPublication is supplied it replaces the run-based input check in
 * exactPublicationInput; when it is null, exactRunInput decides.
 */
class DeliveryRuntimeAuthority(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val nativeWriterPublication: ((InvokeCapabilityRequest) -> Boolean)? = null
) {
    /**
     * Validates and persists the delegation and returns the binding. A repeated call with the same
     * request returns the stored binding, while a differing request fails instead of replacing it.
     */
    internal suspend fun bind(requestRef: String): DeliveryRuntimeAuthorityBinding {
        DeliveryOperatorIdentity.requireOperator(config.authority.operatorId)
        store.controls()
        val request = deliveryJson.decodeFromString<DeliveryRuntimeAuthorityRequest>(store.readArtifact(requestRef))
        requireRequest(request)
        val runtime = HostRuntime
        // Both connection ids must be configured; if either is missing, bind fails before any
        // provider is contacted.
        val trello = config.trelloConnectionId ?: error("Required value was null.")
        val github = config.githubConnectionId ?: error("Required value was null.")
        listOf(
            Triple("trello", trello, request.trelloAccountId),
            Triple("github", github, request.githubAccountId)
        ).forEach { (key, connectionId, accountId) ->
            val module = runtime.moduleRepository.listModuleDefinitions().single { it.key == key }
            val connection = runtime.connectionService.resolve(config.authority.tenantId, connectionId)
            // The provider identity must be the configured board id for Trello and the repository
            // name for GitHub.
            require(
                connection.moduleId == module.id
                    && connection.readiness == ConnectionReadinessDto.READY
                    && connection.providerIdentity == if (key == "trello") config.boardId else config.repositoryName
            ) { "Runtime authority requires the existing ready Ardent connection" }
            runtime.connectionService.authenticateExistingLocalAccount(config.authority.tenantId, connectionId, accountId)
            val assignment = runtime.moduleRepository.assignment(config.authority.tenantId, config.authority.actorId, module.id)
            // Only capabilities prefixed with this provider's key are checked here. Each needs an
            // existing grant of EXECUTE, AUTONOMOUS or APPROVAL_REQUIRED on an assignment tied to
            // this same connection, so delegation relies on grants that already exist and adds
            // none.
            require(assignment != null && assignment.connectionId == connectionId && request.permittedCapabilities.filter { it.startsWith("$key.") }.all { capability ->
                assignment.grants.any { it.capabilityKey == capability && it.grantMode in setOf(GrantModeDto.EXECUTE, GrantModeDto.AUTONOMOUS, GrantModeDto.APPROVAL_REQUIRED) }
            }) { "Runtime delegation cannot create or override a native capability grant" }
        }
        // The mandate and the authorisation artifact hash are checked again after the provider
        // calls, so a change made during the loop is caught before anything is written.
        requireRequest(request)
        // The hash covers the re-encoded request rather than the raw artifact text, matching how
        // readBinding recomputes it.
        val binding = DeliveryRuntimeAuthorityBinding(
            request,
            deliveryHash(deliveryJson.encodeToString<DeliveryRuntimeAuthorityRequest>(request)),
            tenantId = config.authority.tenantId,
            callerId = config.authority.actorId,
            trelloConnectionId = trello,
            githubConnectionId = github,
            authenticatedAt = deliveryNow()
        )
        // An already stored binding is only accepted if it is identical apart from its authentication time
        if (store.artifactExists(BINDING)) {
            // Comparing a copy that carries the new timestamp checks every other field. For
            // example, a different connection id fails even when the request hashes match.
            val existing = readBinding()
            require(
                existing.requestHash == binding.requestHash
                    && existing.copy(authenticatedAt = binding.authenticatedAt) == binding
            ) { "An existing runtime delegation cannot be replaced implicitly" }
            // The stored binding is returned with its original authenticatedAt, and no audit entry
            // is recorded again.
            return existing
        }
        store.saveArtifact(BINDING, deliveryJson.encodeToString<DeliveryRuntimeAuthorityBinding>(binding))
        // The audit record is written only when a binding is first created.
        runtime.securityAuditService.record(
            SecurityAuditType.ACTION_EXECUTION,
            tenantId = config.authority.tenantId,
            actorId = config.authority.operatorId,
            actionKey = "DELIVERY_RUNTIME_DELEGATION",
            callerId = config.authority.actorId,
            result = AuditResult.SUCCESS,
            evidenceRefs = listOf(request.authorisationRef, request.authorisationSha256, binding.requestHash),
            reason = "Existing authenticated provider accounts bound to the explicit native operator mandate; no executive mode or role written"
        )
        return binding
    }

    /**
     * Returns null only when no binding exists; a binding that exists but fails re-validation
     * throws instead.
     */
    fun epoch(): String? = if (store.artifactExists(BINDING)) requireBinding().requestHash else null

    /**
     * Checks the binding against the current configuration, so changing the tenant, actor or
     * either connection id after bind makes every later use throw.
     */
    private fun requireBinding(): DeliveryRuntimeAuthorityBinding {
        val binding = readBinding()
        requireRequest(binding.request)
        require(
            binding.tenantId == config.authority.tenantId
                && binding.callerId == config.authority.actorId
                && binding.trelloConnectionId == config.trelloConnectionId
                && binding.githubConnectionId == config.githubConnectionId
        ) { "Runtime delegation identity or connection binding changed" }
        return binding
    }

    /**
     * Returns null for reads, non-workflow callers, another tenant or caller, or when no binding
     * exists. Otherwise it always returns a decision, or throws if the binding no longer matches.
     */
    fun evaluate(req: InvokeCapabilityRequest, write: Boolean): ExecutiveModeDecision? {
        if (!write || req.callerType != CallerTypeDto.WORKFLOW || req.tenantId != config.authority.tenantId || req.callerId != config.authority.actorId || !store.artifactExists(BINDING)) return null
        store.controls()
        val binding = requireBinding()
        require(
            binding.tenantId == req.tenantId
                && binding.callerId == req.callerId
                && binding.trelloConnectionId == config.trelloConnectionId
                && binding.githubConnectionId == config.githubConnectionId
        )
        val runtime = HostRuntime
        // The capability prefix selects the provider, and anything not starting with "trello." is
        // treated as GitHub.
        val trello = req.capabilityKey.startsWith("trello.")
        val module = runtime.moduleRepository.listModuleDefinitions().single { it.key == if (trello) "trello" else "github" }
        val connectionId = if (trello) binding.trelloConnectionId else binding.githubConnectionId
        val connection = runtime.connectionService.resolve(req.tenantId, connectionId)
        // The connection's provider account must still be the account id named in the bound
        // request.
        val bound = binding.request.permittedCapabilities.contains(req.capabilityKey)
            && req.moduleId == module.id
            && req.connectionId == connectionId
            && connection.moduleId == module.id
            && connection.readiness == ConnectionReadinessDto.READY
            && connection.providerAccountId == if (trello) binding.request.trelloAccountId else binding.request.githubAccountId
        // Because of short-circuiting, the publication input check runs only for invocations that
        // are already bound.
        val scoped = bound && exactPublicationInput(req)
        return boundedModeDecision(req, binding, scoped, runtime.executiveOperatingModeRepository.load(req.tenantId,req.callerId))
    }

    /**
     * Returns the hook's answer when a hook is present; otherwise the run-based check decides.
     */
    internal fun exactPublicationInput(req: InvokeCapabilityRequest): Boolean =
        nativeWriterPublication?.invoke(req) ?: exactRunInput(req)

    internal fun boundedModeDecision(
        req: InvokeCapabilityRequest,
        binding: DeliveryRuntimeAuthorityBinding,
        scoped: Boolean,
        existingPolicy: ExecutiveOperatingModePolicy?
    ): ExecutiveModeDecision {
        // An explicitly stored policy that denies the action always wins
        val executionOverride = existingPolicy?.let {
            ExecutiveModeAuthority.evaluate(it, req.callerId, ActionClass.EXTERNAL_MUTATION, req.capabilityKey, req.correlationId)
        }
        // Only a stored denial short-circuits. A stored allow still falls through to the bounded
        // policy, so it cannot widen what the delegation permits.
        if (executionOverride?.allowed == false) return executionOverride
        // This policy is built in memory with version 0 and is not saved here. It uses ACTION when
        // the invocation is scoped and ADVISE otherwise.
        val bounded = ExecutiveOperatingModePolicy(
            tenantId = req.tenantId,
            executiveId = req.callerId,
            mode = if (scoped) ExecutiveOperatingMode.ACTION else ExecutiveOperatingMode.ADVISE,
            lastChangedBy = binding.request.operatorId,
            lastChangedAt = kotlinx.datetime.Instant.parse(binding.authenticatedAt),
            lastChangeReason = "Explicit connection-bound native workflow delegation ${binding.requestHash}",
            version = 0
        )
        return ExecutiveModeAuthority.evaluate(bounded, req.callerId, ActionClass.EXTERNAL_MUTATION, req.capabilityKey, req.correlationId)
    }

    /**
     * Uses the same caller gate as evaluate but returns false instead of null. The check passes
     * when some run under the configured authority is within its time budget, measured from
     * startedAt to now, and matches the capability's step-specific conditions. A start time in the
     * future fails.
     */
    internal fun exactRunInput(req: InvokeCapabilityRequest): Boolean {
        if (req.callerType != CallerTypeDto.WORKFLOW || req.tenantId != config.authority.tenantId || req.callerId != config.authority.actorId || !store.artifactExists(BINDING)) return false
        val state = store.read()
        val binding = requireBinding()
        if (!binding.request.permittedCapabilities.contains(req.capabilityKey)) return false
        // The epoch is the first 24 characters of the request hash and ends each expected
        // idempotency key, as in "<key>:delegation:<24 chars>". Keys therefore change whenever the
        // bound request changes. The pull request owner and repo come from splitting the
        // repository name at its first slash, so "org/repo" gives owner "org" and repo "repo".
        // With a budget of 600000 ms and 700000 ms elapsed, only Trello update or move is allowed,
        // and only when deliveryFailurePublication(run) holds.
        val epoch = binding.requestHash.take(24)
        return state.runs.any { run ->
            run.mission.authority == config.authority
                // Past the time budget only Trello failure publications remain allowed
                && Duration.between(java.time.Instant.parse(run.startedAt), java.time.Instant.now()).toMillis().let { elapsed ->
                    elapsed >= 0
                        && (elapsed < run.mission.contract.budget.timeBudgetMs
                            || (
                                req.capabilityKey in setOf("trello.cards.update", "trello.cards.move")
                                    && deliveryFailurePublication(run)
                            ))
                }
                && when (req.capabilityKey) {
                    "github.pull_requests.create" -> run.currentStep == DeliveryStep.PR
                        && run.sourceFinalSha != null
                        && run.repositoryId != null
                        && run.worktreeId != null
                        && run.changedPaths.isNotEmpty()
                        && run.changedPaths.all { it in run.mission.contract.scopePaths }
                        && run.independentReviewApproved
                        && run.testedSnapshotHash != null
                        && run.mission.contract.testCommands.all { command -> run.testReceipts.any { it.command == command } }
                        && run.testReceipts.isNotEmpty()
                        && run.testReceipts.all {
                            // Every receipt must exit 0, match the tested snapshot, and be one of
                            // the contract's commands. It must also either be a compileKotlin
                            // invocation or carry a summary that proves the contract, and every
                            // contract command needs at least one receipt.
                            it.exitCode == 0
                                && it.snapshotHash == run.testedSnapshotHash
                                && it.command in run.mission.contract.testCommands
                                && (it.command.any { part -> part.endsWith(":compileKotlin") } || it.summary?.proves(run.mission.contract) == true)
                        }
                        && req.input == (deliveryPullRequestInput(run) + mapOf("owner" to config.repositoryName.substringBefore("/"), "repo" to config.repositoryName.substringAfter("/")))
                        && req.idempotencyKey == "${deliveryPullRequestKey(run)}:delegation:$epoch"
                    "trello.cards.move", "trello.cards.update" -> run.pendingTrelloPublication?.let { pending ->
                        pending.runInputHash == deliveryTrelloRunHash(deliveryTrelloRun(run, pending))
                            && deliveryTrelloExecutionPublicationAllowed(run)
                            && req.input == (deliveryTrelloInput(run, req.capabilityKey) + ("boardId" to config.boardId))
                            && req.idempotencyKey == "${deliveryTrelloKey(run, req.capabilityKey)}:delegation:$epoch"
                    } == true
                    else -> false
                }
        }
    }

    /**
     * Requires the configured operator, an authority hash equal to the current configuration's,
     * and an authorisation artifact under Artifacts/Authority/. The reference must carry a
     * lowercase 64-hex digest that equals deliveryHash of the artifact's content. The Regex must
     * match the whole string, so uppercase hex or 63 characters fails. Both account ids must be
     * non-blank, and the capabilities must be a non-empty subset of CAPABILITIES.
     */
    private fun requireRequest(request: DeliveryRuntimeAuthorityRequest) {
        require(
            request.operatorId == config.authority.operatorId
                && request.authorityHash == authorityHash(config.authority)
                && request.authorisationRef.startsWith("Artifacts/Authority/")
                && Regex("[0-9a-f]{64}").matches(request.authorisationSha256)
                && deliveryHash(store.readArtifact(request.authorisationRef)) == request.authorisationSha256
                && request.trelloAccountId.isNotBlank()
                && request.githubAccountId.isNotBlank()
                && request.permittedCapabilities.isNotEmpty()
                && request.permittedCapabilities.all(CAPABILITIES::contains)
        ) {
            "Runtime delegation requires the exact current operator mandate, existing accounts and bounded capabilities"
        }
        // Each capability must also be a mandated action for the configured tenant and actor:
        // UPDATE_TRELLO for Trello capabilities and CREATE_PR for all others.
        request.permittedCapabilities.forEach { capability ->
            config.authority.requireMandatedAction(
                if (capability.startsWith("trello.")) "UPDATE_TRELLO" else "CREATE_PR",
                config.authority.tenantId,
                config.authority.actorId
            )
        }
    }

    /**
     * Recomputes the hash of the stored request, so editing the request inside the binding
     * artifact without updating requestHash makes every read fail.
     */
    private fun readBinding(): DeliveryRuntimeAuthorityBinding {
        val binding = deliveryJson.decodeFromString<DeliveryRuntimeAuthorityBinding>(store.readArtifact(BINDING))
        require(binding.requestHash == deliveryHash(deliveryJson.encodeToString<DeliveryRuntimeAuthorityRequest>(binding.request))) { "Runtime delegation receipt changed" }
        return binding
    }

    companion object {
        private const val BINDING = "Artifacts/Authority/native-runtime-binding.json"
        /**
         * The only capabilities a delegation request may name.
         */
        private val CAPABILITIES = setOf("github.pull_requests.create", "trello.cards.update", "trello.cards.move")
        internal fun authorityHash(authority: DeliveryAuthority): String {
            // Sorting both action sets keeps the encoded order, and therefore the hash,
            // independent of insertion order. For example, CREATE_PR and UPDATE_TRELLO added in
            // either order produce the same hash.
            val value = authority.copy(actions = authority.actions.toSortedSet(), approvalRequiredActions = authority.approvalRequiredActions.toSortedSet())
            return deliveryHash(deliveryJson.encodeToString<DeliveryAuthority>(value))
        }
    }
}
