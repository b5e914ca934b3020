/*
 * Parses the delivery runner's arguments, sends each command to the delivery classes, prints the
 * result and maps every outcome to a process exit code. execute removes the --root option and
 * handles help and usage errors. It then calls run, which opens the store and, for most commands,
 * loads the configuration before building orchestrators, decision queues or publication helpers.
 * Refusals arrive as DeliveryGate, IllegalArgumentException or IllegalStateException and become
 * exit codes 1 to 5; usage errors exit with 64. The encoders at the end render status, run and
 * configuration summaries as flat string-to-string JSON maps.
 */
package app.host.delivery

import app.host.HostRuntime
import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString

/**
 * The delivery runner's command line. Every command opens the governed store at `--root`, loads
 * its Mission/config.json and runs through the existing delivery classes; results are printed as
 * JSON and a refusal prints its delivery state and reason.
 */
object DeliveryCli {
    /**
     * trimMargin removes everything up to and including the leading bar on each line, so the
     * source indentation never reaches the output.
     */
    private val USAGE = """
        |Usage: DeliveryMain --root <operational root> <command> [arguments]
        |
        |Runtime:
        |  status                              runtime controls, items and runs
        |  pause | resume | stop               operator control of the runner
        |  bootstrap                           connect tenant, model and providers (GitHub token on stdin)
        |Product truth and execution:
        |  reconcile                           reconcile board and canonical source into items
        |  plan                                compile the next executable mission without running it
        |  run-once                            execute at most one unit of work
        |  run [--retry-admissions] [continuation request ref ...]
        |                                      execute until idle
        |  daemon                              run on the configured schedule until stopped
        |  retry-publication <run id>          resume an incomplete Trello publication
        |  intake-prior-evidence <ref>         admit retained prior evidence
        |Configuration and authority:
        |  register-item <contract ref> [read-only hashes ref]
        |  start-operation <policy ref>
        |  continue-operation <continuation request ref>
        |  cancel-checkout <cancellation request ref>
        |Human decisions:
        |  decisions                           open decisions with their approval state
        |  decide <decision id> <option>      record the operator's decision (interactive terminal)
        |  renew-git-action <decision id> | renew-pr-action <decision id> | renew-trello-action <decision id>
        |Foundation publication:
        |  foundation-test <request ref>       run and attest the foundation tests
        |  foundation-publish <request ref>    commit, push, open the PR and observe CI
        |
        |Refs are paths relative to the operational root.
    """.trimMargin()

    /**
     * Returns the process exit code: 0 on success, 64 for usage errors, 1 for refused arguments or
     * failed state checks, and 2 to 5 for delivery gates.
     */
    suspend fun execute(args: List<String>): Int {
        // --root may appear anywhere. The word right after it is its value, and both are removed
        // from the command words. If --root is the last word, root stays null.
        val rootIndex = args.indexOf("--root")
        val root = if (rootIndex >= 0) args.getOrNull(rootIndex + 1) else null
        val words = if (rootIndex >= 0) args.filterIndexed { index, _ -> index != rootIndex && index != rootIndex + 1 } else args
        // No command at all is a usage error and exits 64, while an explicit help request exits 0.
        // Help is checked before the root, so it works without --root.
        if (words.isEmpty() || words.first() in setOf("help", "--help", "-h")) {
            println(USAGE)
            return if (words.isEmpty()) 64 else 0
        }
        if (root == null) {
            System.err.println("A governed operational root is required: --root <path>")
            return 64
        }
        val command = words.first()
        val arguments = words.drop(1)
        return try {
            // A null result from run means a usage error was already reported; the elvis return
            // exits 64 before anything is printed.
            println(run(Path.of(root), command, arguments) ?: return 64)
            0
        } catch (gate: DeliveryGate) {
            System.err.println("${gate.state}: ${gate.message}")
            // BLOCKED_HUMAN, BLOCKED_EXTERNAL and STATE_CONFLICT get their own codes so scripts
            // can tell them apart; every other state exits 2.
            when (gate.state) {
                DeliveryState.BLOCKED_HUMAN -> 3
                DeliveryState.BLOCKED_EXTERNAL -> 4
                DeliveryState.STATE_CONFLICT -> 5
                else -> 2
            }
        } catch (refused: IllegalArgumentException) {
            // A missing command argument also ends here, because the argument helper throws
            // IllegalArgumentException.
            System.err.println("REFUSED: ${refused.message}")
            1
        } catch (refused: IllegalStateException) {
            System.err.println("REFUSED: ${refused.message}")
            1
        }
    }

    /** The printed result, or null after reporting a usage error. */
    private suspend fun run(root: Path, command: String, arguments: List<String>): String? {
        val store = DeliveryStore(root)
        // Fails with a message naming the command and the missing placeholder. For example,
        // "decide requires <option>" when only a decision id is given.
        fun argument(index: Int, name: String): String =
            arguments.getOrNull(index) ?: throw IllegalArgumentException("$command requires <$name>")
        // Commands that only read or control the runtime need no configuration.
        when (command) {
            "status" -> return status(store.read())
            "pause", "resume", "stop" -> {
                val config = store.loadConfiguration()
                // pause, resume and stop load the configuration only to check its operator id
                // before changing the runtime state; status needs neither.
                DeliveryOperatorIdentity.requireOperator(config.authority.operatorId)
                // resume clears both paused and stopped, while stop leaves paused as it is.
                val state = store.update {
                    when (command) {
                        "pause" -> it.copy(paused = true)
                        "resume" -> it.copy(paused = false, stopped = false)
                        else -> it.copy(stopped = true)
                    }
                }
                return status(state)
            }
        }
        val config = store.loadConfiguration()
        // One decision queue is created per invocation and shared by the orchestrator and the
        // decision commands.
        val decisions = HumanDecisionQueue(store, HostRuntime.approvalService, config.authority)
        // Each branch yields the text that execute prints. bootstrap reads the GitHub token from
        // all of stdin, trimmed, and passes empty input as null. plan prints NO_EXECUTABLE_ITEM
        // and run-once prints IDLE when there is nothing to do.
        return when (command) {
            "bootstrap" -> encode(DeliveryBootstrap(config, store).connect(System.`in`.bufferedReader().readText().trim().ifEmpty { null }))
            "reconcile" -> deliveryJson.encodeToString(ListSerializer(DeliveryItem.serializer()), orchestrator(config, store, decisions).reconcile())
            "plan" -> orchestrator(config, store, decisions).plan()?.let { deliveryJson.encodeToString(DeliveryMission.serializer(), it) }
                ?: "NO_EXECUTABLE_ITEM"
            "run-once" -> orchestrator(config, store, decisions).runOnce()?.let(::runSummary) ?: "IDLE"
            "run" -> {
                // The flag may appear at any position; every other argument is taken as a
                // continuation request ref.
                val retry = "--retry-admissions" in arguments
                val refs = arguments.filterNot { it == "--retry-admissions" }
                // Prints one summary line per run, or IDLE when no run happened.
                orchestrator(config, store, decisions).runUntilIdle(retry, refs).joinToString("\n", transform = ::runSummary).ifEmpty { "IDLE" }
            }
            "daemon" -> {
                // Blocks until the daemon loop returns, and only then prints STOPPED.
                orchestrator(config, store, decisions).daemon()
                "STOPPED"
            }
            "retry-publication" -> runSummary(orchestrator(config, store, decisions).retryPublication(argument(0, "run id")))
            "intake-prior-evidence" -> deliveryJson.encodeToString(
                ListSerializer(DeliveryPriorEvidenceReference.serializer()),
                orchestrator(config, store, decisions).intakePriorEvidence(argument(0, "ref")),
            )
            "register-item" -> {
                val contract = deliveryJson.decodeFromString(DeliveryItemContract.serializer(), store.readArtifact(argument(0, "contract ref")))
                // The second ref is optional; without it an empty hash map is registered.
                val readOnly = arguments.getOrNull(1)?.let {
                    deliveryJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), store.readArtifact(it))
                }.orEmpty()
                configurationSummary(store.registerItemContract(contract, readOnly))
            }
            "start-operation" -> configurationSummary(
                store.startOperation(deliveryJson.decodeFromString(DeliveryOperationPolicy.serializer(), store.readArtifact(argument(0, "policy ref")))),
            )
            "continue-operation" -> configurationSummary(
                store.continueOperation(deliveryJson.decodeFromString(DeliveryOperationContinuation.serializer(), store.readArtifact(argument(0, "continuation request ref")))),
            )
            "cancel-checkout" -> {
                val request = deliveryJson.decodeFromString(
                    DeliveryCheckoutCancellationRequest.serializer(),
                    store.readArtifact(argument(0, "cancellation request ref")),
                )
                // The callback checks that the operator named in the cancellation request is
                // interactive.
                val waiter = DeliveryCheckoutCoordinator(store).cancelAbandonedWaiting(request) { operator ->
                    DeliveryOperatorIdentity.requireInteractiveOperator(operator)
                }
                deliveryJson.encodeToString(DeliveryCheckoutWaiter.serializer(), waiter)
            }
            "decisions" -> deliveryJson.encodeToString(ListSerializer(DeliveryDecisionView.serializer()), decisions.current())
            "decide" -> encodeDecision(decisions.decide(argument(0, "decision id"), argument(1, "option")))
            "renew-git-action" -> encodeDecision(decisions.renewGitAction(argument(0, "decision id")))
            "renew-pr-action" -> encodeDecision(decisions.renewPullRequestAction(argument(0, "decision id")))
            "renew-trello-action" -> encodeDecision(decisions.renewTrelloAction(argument(0, "decision id")))
            "foundation-test" -> {
                // Tests run without requiring an existing attestation; publication below builds
                // its candidate with the default setting.
                val candidate = DeliveryFoundationCandidate(config, store, argument(0, "request ref"), requireAttestation = false)
                deliveryJson.encodeToString(DeliveryFoundationTests.serializer(), DeliveryFoundationTestExecutor(config, store).execute(candidate))
            }
            "foundation-publish" -> foundationPublish(config, store, argument(0, "request ref"))
            else -> {
                // An unknown command prints the usage to stderr and returns null, which execute
                // turns into exit 64.
                System.err.println("Unknown command: $command\n\n$USAGE")
                null
            }
        }
    }

    /** Commits the attested candidate, pushes its feature ref, opens the PR and observes its CI. */
    private suspend fun foundationPublish(config: DeliveryConfiguration, store: DeliveryStore, ref: String): String {
        // The publication steps run in order, and an exception at any step stops the rest; a
        // failed push, for example, opens no pull request.
        val candidate = DeliveryFoundationCandidate(config, store, ref)
        val repository = GovernedDeliveryRepository(config, store)
        val commit = repository.publishFoundation(candidate)
        repository.pushFoundation(candidate, commit)
        val gateway = GovernedDeliveryCapabilities(config, HostRuntime.moduleService, HostRuntime.capabilityExecutionService, store)
        val github = GovernedDeliveryGitHub(config, gateway)
        // The pull request is tied to the commit and to a snapshot of the foundation workflow
        // taken from the repository.
        val pullRequest = github.ensureFoundationPullRequest(candidate, commit, repository.foundationWorkflowSnapshot(candidate, commit))
        val ci = github.observeFoundationCi(candidate, commit)
        // remoteHead is empty when no remote head is reported.
        return encode(
            mapOf(
                "operationId" to candidate.operationId,
                "commit" to commit,
                "remoteHead" to repository.remoteFoundationHead(candidate, commit).orEmpty(),
                "pullRequest" to pullRequest,
                "ciState" to ci.state,
                "ciSummary" to ci.summary,
            ),
        )
    }

    /**
     * Builds a fresh orchestrator per command. The same verification service instance goes to
     * Trello and to the orchestrator.
     */
    private fun orchestrator(config: DeliveryConfiguration, store: DeliveryStore, decisions: HumanDecisionQueue): DeliveryOrchestrator {
        val gateway = GovernedDeliveryCapabilities(config, HostRuntime.moduleService, HostRuntime.capabilityExecutionService, store)
        val verification = DeliveryVerificationService()
        // An isolated operation works in its own owned worktree; otherwise the canonical checkout is used.
        val repository: DeliveryRepositoryPort =
            if (config.operationPolicy != null) IsolatedDeliveryRepository(config, store) else GovernedDeliveryRepository(config, store)
        return DeliveryOrchestrator(
            config = config,
            store = store,
            trello = GovernedDeliveryTrello(config, gateway, verification, decisions),
            github = GovernedDeliveryGitHub(config, gateway, decisions),
            repository = repository,
            workers = DeliveryWorkerRuntime(config, store),
            verification = verification,
            compiler = DeliveryMissionCompiler(),
            decisions = decisions,
        )
    }

    /**
     * The first line is the flat summary map, and each stored run follows on its own line. A
     * decision counts as open while it has no consumer.
     */
    private fun status(state: DeliveryRuntimeState): String = encode(
        mapOf(
            "revision" to state.revision.toString(),
            "paused" to state.paused.toString(),
            "stopped" to state.stopped.toString(),
            "killSwitch" to state.killSwitch.toString(),
            "items" to state.items.size.toString(),
            "executableItems" to state.items.count { it.executableNow }.toString(),
            "runs" to state.runs.size.toString(),
            "openDecisions" to state.decisions.count { it.consumedBy == null }.toString(),
            "lastReconciliation" to state.lastReconciliation.orEmpty(),
            "lastSuccessfulRun" to state.lastSuccessfulRun.orEmpty(),
            "nextScheduledAt" to state.nextScheduledAt.orEmpty(),
            "lastError" to state.lastError.orEmpty(),
        ),
    ) + state.runs.joinToString("") { "\n" + runSummary(it) }

    /**
     * blocker is rendered as "TYPE: reason", or empty when the run has none.
     */
    private fun runSummary(run: DeliveryRun): String = encode(
        mapOf(
            "runId" to run.id,
            "itemId" to run.mission.itemId,
            "state" to run.state.name,
            "step" to run.currentStep.name,
            "attempt" to run.attempt.toString(),
            "repairCount" to run.repairCount.toString(),
            "pullRequest" to run.pullRequest.orEmpty(),
            "ciState" to run.ciState,
            "blocker" to run.blocker?.let { "${it.type}: ${it.reason}" }.orEmpty(),
        ),
    )

    /**
     * Contracts are listed by item id, separated by commas; operation is empty when no policy is
     * active.
     */
    private fun configurationSummary(config: DeliveryConfiguration): String = encode(
        mapOf(
            "repository" to config.repositoryName,
            "contracts" to config.contracts.joinToString(",") { it.itemId },
            "operation" to config.operationPolicy?.id.orEmpty(),
        ),
    )

    private fun encodeDecision(decision: DeliveryDecision): String = deliveryJson.encodeToString(DeliveryDecision.serializer(), decision)

    /**
     * Every value must already be a string, so callers convert numbers and booleans first.
     */
    private fun encode(values: Map<String, String>): String =
        deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), values)
}
