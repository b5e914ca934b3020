/*
 * Sends Trello and GitHub delivery calls through a governed capability execution path and checks
 * authority before each provider call. The generic invoke, pull request creation and Trello writes
 * all funnel into invokeProvider. That method picks the provider from the capability prefix,
 * checks either the caller's action or an approved run binding, pins the board or repository, and
 * builds an InvokeCapabilityRequest. The run-bound entries verify the run first, then rebuild the
 * input and key so invokeProvider can require that they match. Failed results become a
 * DeliveryGate carrying a DeliveryState, and successful pages are flattened into a
 * DeliveryProviderPage.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.module.CapabilityExecutionService
import app.host.module.ModuleService
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.CapabilityErrorDto
import app.shared.contracts.http.InvokeCapabilityRequest
import app.shared.contracts.http.OperationStatusDto
import app.shared.contracts.http.ResultItemDto
import java.util.UUID

/**
 * The optional publication callback is only passed on to DeliveryRuntimeAuthority, and the public
 * constructor leaves it null.
 */
class GovernedDeliveryCapabilities private constructor(
    private val config: DeliveryConfiguration,
    private val modules: ModuleService,
    private val capabilities: CapabilityExecutionService,
    private val store: DeliveryStore,
    nativeWriterPublication: ((InvokeCapabilityRequest) -> Boolean)?,
) : DeliveryCapabilityGateway {
    constructor(
        config: DeliveryConfiguration,
        modules: ModuleService,
        capabilities: CapabilityExecutionService,
        store: DeliveryStore,
    ) : this(config, modules, capabilities, store, null)

    companion object {
        // Internal factory for the native writer path, the only way shown to supply a publication
        // callback.
        internal fun forNativeWriter(
            config: DeliveryConfiguration,
            modules: ModuleService,
            capabilities: CapabilityExecutionService,
            store: DeliveryStore,
            publication: (InvokeCapabilityRequest) -> Boolean,
        ): GovernedDeliveryCapabilities = GovernedDeliveryCapabilities(
            config, modules, capabilities, store, publication,
        )
    }

    private val authority = DeliveryRuntimeAuthority(config, store, nativeWriterPublication)
    /**
     * Every request sent through execution is evaluated by this instance's authority, which shares
     * the same store and config.
     */
    private val execution = capabilities.forGovernedWorkflow(authority::evaluate)

    /**
     * Passes no run binding, so invokeProvider checks the configured actor's action for this
     * capability instead of a human decision.
     */
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        idempotencyKey: String?,
    ): DeliveryProviderPage = invokeProvider(capability, input, idempotencyKey, null, null)

    /**
     * Verification against the frozen pull request workflows happens before the provider call,
     * which then reuses the run's derived input and idempotency key.
     */
    override suspend fun createPullRequest(run: DeliveryRun): DeliveryProviderPage {
        val decisions = HumanDecisionQueue(store, HostRuntime.approvalService, config.authority)
        GovernedDeliveryGitHub(config, this)
            .verifyZeroCashDelivery(run, decisions.frozenPullRequestWorkflows(run))
        return invokeProvider(
            "github.pull_requests.create",
            deliveryPullRequestInput(run), deliveryPullRequestKey(run), run, null,
        )
    }

    override suspend fun writeTrello(run: DeliveryRun, capability: String): DeliveryProviderPage {
        val decisions = HumanDecisionQueue(store, HostRuntime.approvalService, config.authority)
        GovernedDeliveryTrello(config, this, DeliveryVerificationService(), decisions)
            .verifyFrozenPublication(run)
        // The run goes in the Trello slot, so invokeProvider demands the matching Trello action
        // rather than the pull request one.
        return invokeProvider(capability, deliveryTrelloInput(run, capability), deliveryTrelloKey(run, capability), null, run)
    }

    private suspend fun invokeProvider(
        capability: String,
        input: Map<String, String>,
        idempotencyKey: String?,
        pullRequestRun: DeliveryRun?,
        trelloRun: DeliveryRun?,
    ): DeliveryProviderPage {
        store.controls()
        val kind = when {
            capability.startsWith("trello.") -> "trello"
            capability.startsWith("github.") -> "github"
            else -> throw IllegalArgumentException("Unknown delivery provider denied")
        }
        // Any capability outside this set counts as a read, so for example
        // github.pull_requests.list needs only READ and may have no key.
        val write = capability in setOf(
            "trello.cards.create", "trello.cards.update", "trello.cards.move",
            "trello.labels.assign", "trello.checklists.update", "trello.comments.create",
            "github.pull_requests.create", "github.pull_requests.comment",
        )
        // A call may carry at most one approval binding, pull request or Trello, never both.
        require(pullRequestRun == null || trelloRun == null) {
            "One provider call cannot inherit multiple action bindings" }
        if (pullRequestRun == null && trelloRun == null) {
            // Unbound calls map to an action: reads need READ, Trello writes need UPDATE_TRELLO,
            // and GitHub writes need CREATE_PR.
            config.authority.requireAction(
                if (!write) "READ" else if (kind == "trello") "UPDATE_TRELLO"
                else "CREATE_PR",
                config.authority.tenantId, config.authority.actorId,
            )
        } else if (pullRequestRun != null) {
            // An approved pull request run allows only the create capability, with exactly the
            // input and key rebuilt from that run.
            require(capability == "github.pull_requests.create" &&
                input == deliveryPullRequestInput(pullRequestRun) &&
                idempotencyKey == deliveryPullRequestKey(pullRequestRun)) {
                "Approved PR entry point cannot change provider inputs"
            }
            HumanDecisionQueue(store, HostRuntime.approvalService, config.authority)
                .requirePullRequestAction(pullRequestRun)
        } else {
            val run = checkNotNull(trelloRun)
            require(input == deliveryTrelloInput(run, capability) &&
                idempotencyKey == deliveryTrelloKey(run, capability)) {
                "Approved publication entry point cannot change provider inputs"
            }
            HumanDecisionQueue(store, HostRuntime.approvalService, config.authority)
                .requireTrelloAction(run)
        }
        // A missing connection for the chosen provider stops the call as an external block before
        // any module lookup.
        val connectionId = (if (kind == "trello") config.trelloConnectionId else config.githubConnectionId)
            ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "$kind connection is not configured")
        // singleOrNull turns both a missing module and two modules sharing the key into an
        // internal block.
        val module = modules.listModuleDefinitions()
            .singleOrNull { it.key == kind }
            ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "$kind governed module is not registered")
        val governedInput = if (kind == "trello") {
            // A caller may omit boardId or repeat the configured one; any other board is refused,
            // and the configured value is always written in.
            if (input["boardId"] != null && input["boardId"] != config.boardId) {
                throw IllegalArgumentException("Foreign Trello board denied")
            }
            input + ("boardId" to config.boardId)
        } else {
            // Owner and repo are pinned the same way, and a mismatch fails require with
            // IllegalArgumentException.
            require(input["owner"] == null || input["owner"] == "ExampleOrg")
            require(input["repo"] == null || input["repo"] == "example-repo")
            input + mapOf("owner" to "ExampleOrg", "repo" to "example-repo")
        }
        // Each keyless read gets a fresh random key, so repeated reads are never deduplicated;
        // writes must arrive with a key.
        val requestKey = idempotencyKey ?: "delivery-read-${UUID.randomUUID()}"
        require(!write || idempotencyKey != null) {
            "Consequential provider operation requires a frozen idempotency key"
        }
        // Writes are bound to the current delegation epoch, when one exists.
        val delegationEpoch = if (write) authority.epoch() else null
        // For a write with key k, the execution key becomes k:delegation: plus the first 24
        // characters of the epoch, so a new epoch yields a new key; a null epoch leaves k
        // unchanged.
        val executionKey = delegationEpoch?.let { "$requestKey:delegation:${it.take(24)}" }
            ?: requestKey
        val request = InvokeCapabilityRequest(
            tenantId = config.authority.tenantId,
            moduleId = module.id,
            connectionId = connectionId,
            capabilityKey = capability,
            callerType = CallerTypeDto.WORKFLOW,
            callerId = config.authority.actorId,
            input = governedInput,
            idempotencyKey = executionKey,
            correlationId = executionKey,
            cursor = governedInput["cursor"],
        )
        val result = execution.invoke(request)
        if (!result.ok) {
            // Order matters: approval waits are checked first, then entitlement, assignment and
            // authority denials, then unknown outcomes; everything else is an external block.
            val state = when {
                result.status == OperationStatusDto.WAITING_APPROVAL ||
                    result.error == CapabilityErrorDto.APPROVAL_REQUIRED -> DeliveryState.BLOCKED_HUMAN
                result.error in setOf(
                    CapabilityErrorDto.ENTITLEMENT_DENIED,
                    CapabilityErrorDto.ASSIGNMENT_DENIED,
                    CapabilityErrorDto.AUTHORITY_DENIED,
                ) -> DeliveryState.BLOCKED_HUMAN
                result.status == OperationStatusDto.OUTCOME_UNKNOWN -> DeliveryState.STATE_CONFLICT
                else -> DeliveryState.BLOCKED_EXTERNAL
            }
            // The third argument is true only for rate limiting, unavailability and timeout
            // errors.
            throw DeliveryGate(
                state,
                "$capability ${result.error ?: result.status}; operation=${result.operationId}",
                result.error in setOf(
                    CapabilityErrorDto.PROVIDER_RATE_LIMITED,
                    CapabilityErrorDto.PROVIDER_UNAVAILABLE,
                    CapabilityErrorDto.PROVIDER_TIMEOUT,
                ),
            )
        }
        // An ok result without a page is treated as a failure and not as an empty page.
        val page = checkNotNull(result.result) { "$capability returned no result page; operation=${result.operationId}" }
        return DeliveryProviderPage(
            page.items.map(ResultItemDto::fields),
            page.nextCursor,
            page.hasMore,
        )
    }
}
