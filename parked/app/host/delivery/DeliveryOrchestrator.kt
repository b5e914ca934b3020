package app.host.delivery

import java.nio.file.Files
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val trello: DeliveryTrelloPort,
    private val github: DeliveryGitHubPort,
    private val repository: DeliveryRepositoryPort,
    private val workers: DeliveryWorkerPort,
    private val verification: DeliveryVerificationService,
    private val compiler: DeliveryMissionCompiler,
    private val now: () -> String = { java.time.Instant.now().toString() },
    private val decisions: HumanDecisionQueue
) {
    suspend fun reconcile(): List<DeliveryItem> {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val cards = trello.currentCards()
        val source = github.sourceObservation()
        // Only a full 40-character lowercase hex SHA is accepted. A missing or short value stops
        // reconciliation before any artifact is saved.
        val mainSha = requireNotNull(source["mainSha"]?.takeIf { it.matches(Regex("[0-9a-f]{40}")) }) { "Canonical source truth is not available" }
        val observed = store.saveArtifact("Reconciliation/current-board.json", deliveryJson.encodeToString(cards))
        store.saveArtifact("Reconciliation/current-source.json", deliveryJson.encodeToString(source))
        val reconciledItems = reconcileItems(cards, mainSha, store.read())
        store.update { it.copy(items = reconciledItems) }
        store.saveArtifact("Reconciliation/latest.json", deliveryJson.encodeToString(reconciledItems))
        // Confirms the board snapshot really landed as a regular file. Otherwise the
        // reconciliation fails even though the items were already updated.
        require(Files.isRegularFile(observed)) { "Reconciliation is not persistent" }
        return reconciledItems
    }

    private fun reconcileItems(
        cards: List<TrelloDeliveryCard>,
        mainSha: String,
        state: DeliveryRuntimeState
    ): List<DeliveryItem> {
        val intake = DeliveryPriorEvidenceIntake(config, store)
        val priorObservations = intake.observations(
            state.priorEvidence,
            cards,
            mainSha
        )
        // Runs that reached a final source commit count as implemented, merged with any prior evidence.
        val runObservations = state.runs
            .filter { it.sourceFinalSha != null }
            .associate { run ->
                run.mission.itemId to DeliverySourceObservation(
                    "IMPLEMENTED",
                    checkNotNull(run.sourceFinalSha),
                    (
                        priorObservations[run.mission.itemId]?.evidenceRefs.orEmpty() +
                            run.evidence.map { it.id }
                        ).distinct()
                )
            }
        // Run observations are added last, so for the same item they replace the prior-evidence
        // entry. Their evidence refs already include the prior ones.
        return ProductTruthService(verification).reconcile(
            config,
            cards,
            priorObservations + runObservations,
            executionRuns(state),
            now()
        )
    }

    private fun executionRuns(state: DeliveryRuntimeState = store.read()) = state.runs.filter(config::ownsExecution)

    suspend fun intakePriorEvidence(relative: String): List<DeliveryPriorEvidenceReference> {
        store.controls()
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        val cards = trello.currentCards()
        val observation = github.sourceObservation()
        val mainSha = observation["mainSha"] ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical source truth is not available")
        val intake = DeliveryPriorEvidenceIntake(config, store)
        val prepared = intake.prepare(relative, cards, mainSha)
        // Re-read the board and main to make sure nothing changed while the evidence was prepared.
        val latestCards = trello.currentCards()
        prepared.forEach { source ->
            val latest = latestCards.singleOrNull { it.id == source.reference.cardId }
            // singleOrNull gives null when the card is missing or appears more than once, so both
            // cases abort. The card must also still be on the configured board with an unchanged
            // hash.
            if (latest == null || latest.boardId != config.boardId || ProductTruthService.cardHash(latest) != source.reference.cardHash) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical card changed during prior-evidence intake")
            }
        }
        val latestSource = github.sourceObservation()
        // Main must not have moved since prepare(). Otherwise the prepared evidence would refer to
        // an old commit.
        if (latestSource["mainSha"] != mainSha) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical main changed during prior-evidence intake")
        // Persists only after both checks pass, so a conflict leaves nothing written.
        return intake.persist(prepared)
    }

    fun plan(items: List<DeliveryItem> = store.read().items): DeliveryMission? {
        val state = store.controls()
        // Items with an in-progress run owned by this configuration are excluded from selection.
        val active = executionRuns(state).filter { it.state == DeliveryState.IN_PROGRESS }.map { it.mission.itemId }.toSet()
        // Returns null when the selector finds nothing to start.
        val selection = DeliveryWorkSelector().select(items, active) ?: return null
        return compiler.compile(selection, config, canonicalBaseSha(), config.branchFor(selection.item.itemId, selection.item.cardHash))
    }

}
