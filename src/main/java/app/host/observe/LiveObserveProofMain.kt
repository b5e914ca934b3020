/*
 * Runs one live Observe cycle for a tenant, checks its results end to end and prints a KEY=VALUE
 * report. Control flows in order. First the cycle runs, then the latest snapshot is fetched. The
 * Company Brain note derived from that snapshot is loaded and checked, and every canonical
 * executive retrieves it. Finally a second database handle and knowledge service confirm that the
 * note and receipts read back unchanged. Any failed require or check throws and stops the run
 * before the report.
 */
package app.host.observe

import app.host.HostRuntime
import app.host.executive.CanonicalRoster
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.shared.domain.AuthoritativeStatus
import app.shared.domain.FreshnessState
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveMetricStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

fun main() = runBlocking {
    // Fails with IllegalArgumentException before any cycle runs if neither an observation token
    // nor a proof credential can be built from the environment.
    require(NettstayObservationToken.fromEnvironment() != null || NettstayCredential.fromEnvironment() != null) {
        "Live Observe runtime proof requires a Nettstay observation token or proof credential"
    }
    // orEmpty turns an unset variable into an empty string, so ifBlank supplies the default for
    // both unset and blank values.
    val tenantId = System.getenv("COLTER_LIVE_OBSERVE_TENANT_ID").orEmpty().ifBlank { "colter-hq" }
    val requestedBy = System.getenv("COLTER_LIVE_OBSERVE_REQUESTED_BY").orEmpty().ifBlank {
        "operator-runtime-proof"
    }
    val objective = System.getenv("COLTER_LIVE_OBSERVE_OBJECTIVE").orEmpty().ifBlank {
        "Establish a measurement-ready activation and revenue evidence baseline for Nettstay before any acquisition or consequential action."
    }
    // The cycle id returned here is reused below as the objectiveId of every retrieval.
    val cycle = HostRuntime.liveObserveService.run(
        tenantId = tenantId,
        requestedBy = requestedBy,
        objective = objective,
    )
    // Fails if the run left no snapshot for this tenant.
    val snapshot = requireNotNull(HostRuntime.liveObserveService.latestSnapshot(tenantId))
    // single throws unless the snapshot holds exactly one API health metric.
    val health = snapshot.metrics.single { it.metricId == "nettstay-api-health" }
    val companyMetrics = snapshot.metrics.filter { it.metricId.startsWith("nettstay-company-") }
    // This flag is only reported, not enforced. It needs live production evidence, synthetic data
    // excluded and at least one company metric.
    val companyObservationProven = snapshot.evidenceClass == ObserveEvidenceLabel.LIVE_PRODUCTION &&
        snapshot.syntheticExcluded &&
        companyMetrics.isNotEmpty()
    // The note id follows the snapshot id; for example, snapshot "s1" gives "observe-s1".
    val companyBrainNoteId = "observe-${snapshot.snapshotId}"
    val companyBrainNote = HostRuntime.knowledgeGovernanceService
        .requireCanonicalNote(companyBrainNoteId, tenantId, "colter")
    // Each check throws IllegalStateException with its message, so these four conditions gate
    // everything after them.
    check(companyBrainNote.authoritativeStatus == AuthoritativeStatus.PROPOSED) {
        "Observe knowledge must remain proposed until governed approval"
    }
    check(companyBrainNote.freshnessState == FreshnessState.CURRENT) {
        "Fresh Observe knowledge must be current"
    }
    check(snapshot.snapshotId in companyBrainNote.evidenceReferences) {
        "Observe Company Brain note is missing snapshot lineage"
    }
    check(objective in companyBrainNote.relatedObjectives) {
        "Observe Company Brain note is missing the shared objective"
    }
    // There is one retrieval per canonical executive, with no decision id. Each receipt must hold
    // exactly the requested note and must not resolve an owner.
    val retrievalReceipts = CanonicalRoster.CANONICAL.map { executive ->
        HostRuntime.knowledgeGovernanceService.retrieve(
            executiveId = executive.id,
            objectiveId = cycle.cycleId,
            decisionId = null,
            queryIntent = "fresh shared Nettstay Observe knowledge",
            noteIds = listOf(companyBrainNoteId),
            tenantId = tenantId,
        ).also { receipt ->
            check(receipt.notesRetrieved.single().noteId == companyBrainNoteId)
            // The receipt's owner id must match the note's canonical path.
            check(receipt.notesRetrieved.single().ownerId == companyBrainNote.canonicalPath)
            check(!receipt.ownerResolved) {
                "Proposed Observe knowledge must not satisfy an authoritative material-decision gate"
            }
        }
    }
    // Reopen the store from disk to prove the note and receipts persist.
    val restartDatabase = Database.open(HostRuntime.dbPath)
    // The vault root comes from COLTER_VAULT_ROOT, else the vault folder under the runtime data
    // directory, and the repository is built on the separately opened database.
    val restartKnowledgeService = KnowledgeGovernanceService(
        obsidian = LocalObsidianGateway(
            File(System.getenv("COLTER_VAULT_ROOT") ?: "${HostRuntime.dataDir}/vault"),
        ),
        repo = ExecutiveRepository(restartDatabase),
    )
    // The note reloaded through the new service must equal, by ==, the note read before.
    check(
        restartKnowledgeService.requireCanonicalNote(
            companyBrainNoteId,
            tenantId,
            "colter",
        ) == companyBrainNote
    ) { "Company Brain canonical projection changed across restart" }
    check(
        retrievalReceipts.all {
            // Each receipt reloaded by id must equal the in-memory one; all stops at the first
            // mismatch.
            restartKnowledgeService.loadRetrievalReceipt(it.receiptId, tenantId) == it
        }
    ) { "Company Brain retrieval receipts did not survive restart" }
    // Read through the restarted service, this feeds the open contradiction count printed below.
    val reality = restartKnowledgeService.realitySnapshot(companyBrainNoteId, tenantId)
    println("LIVE_OBSERVE_CYCLE_ID=${cycle.cycleId}")
    println("LIVE_OBSERVE_CYCLE_STATUS=${cycle.status}")
    println("LIVE_OBSERVE_OBJECTIVE=${cycle.objective}")
    println("LIVE_OBSERVE_COORDINATED_RECOMMENDATION=${cycle.coordinatedRecommendation}")
    println("LIVE_OBSERVE_SNAPSHOT_ID=${snapshot.snapshotId}")
    // The YES/NO flags report state; only the checks above fail the run.
    println("LIVE_OBSERVE_API_HEALTH_PROVEN=${if (health.status == ObserveMetricStatus.PROVEN) "YES" else "NO"}")
    println("LIVE_OBSERVE_COMPANY_OBSERVATION_PROVEN=${if (companyObservationProven) "YES" else "NO"}")
    println("LIVE_OBSERVE_EVIDENCE_CLASS=${snapshot.evidenceClass}")
    println("LIVE_OBSERVE_SYNTHETIC_EXCLUDED=${if (snapshot.syntheticExcluded) "YES" else "NO"}")
    println("LIVE_OBSERVE_COMPANY_METRICS=${companyMetrics.size}")
    println("LIVE_OBSERVE_EXECUTIVE_OUTPUTS=${cycle.executiveOutputs.size}")
    println("LIVE_OBSERVE_AUTHORITY_DENIALS=${cycle.denials.size}")
    // A distinct count of 1 here and on the next line means every executive output shared one
    // snapshot and one objective.
    println("LIVE_OBSERVE_SHARED_SNAPSHOT_COUNT=${cycle.executiveOutputs.map { it.snapshotId }.distinct().size}")
    println("LIVE_OBSERVE_SHARED_OBJECTIVE_COUNT=${cycle.executiveOutputs.map { it.sharedObjective }.distinct().size}")
    // Counts outputs with inferences, recommendations and decisions all non-empty, plus facts or
    // assumptions.
    println("LIVE_OBSERVE_TYPED_SEMANTICS=${cycle.executiveOutputs.count { it.inferences.isNotEmpty() && it.recommendations.isNotEmpty() && it.decisions.isNotEmpty() && (it.facts.isNotEmpty() || it.assumptions.isNotEmpty()) }}")
    println("LIVE_OBSERVE_COMPANY_BRAIN_NOTE=$companyBrainNoteId")
    println("LIVE_OBSERVE_COMPANY_BRAIN_CANONICAL_PATH=${companyBrainNote.canonicalPath}")
    println("LIVE_OBSERVE_COMPANY_BRAIN_FRESHNESS=${companyBrainNote.freshnessState}")
    println("LIVE_OBSERVE_COMPANY_BRAIN_ASSERTION_KINDS=${companyBrainNote.assertions.map { it.kind }.distinct().size}")
    println("LIVE_OBSERVE_COMPANY_BRAIN_SHARED_RETRIEVALS=${retrievalReceipts.size}")
    // Given the ownerResolved check above, this prints 0 whenever it is reached.
    println("LIVE_OBSERVE_COMPANY_BRAIN_MATERIAL_AUTHORITY_GRANTED=${retrievalReceipts.count { it.ownerResolved }}")
    println("LIVE_OBSERVE_COMPANY_BRAIN_RECEIPTS=${retrievalReceipts.joinToString(",") { it.receiptId }}")
    // This is printed unconditionally because reaching here means both restart checks passed.
    println("LIVE_OBSERVE_COMPANY_BRAIN_RESTART_PROVEN=YES")
    println("LIVE_OBSERVE_COMPANY_BRAIN_OPEN_CONTRADICTIONS=${reality.activeContradictions.size}")
    println("LIVE_OBSERVE_PROOF_COMPLETED_AT=${Clock.System.now()}")
    // Matches the exact action string; with no outputs at all, all returns true and this prints
    // YES.
    println("LIVE_OBSERVE_ALL_ACTIONS_NONE=${if (cycle.executiveOutputs.all { it.actionTaken == "NONE - OBSERVE MODE" }) "YES" else "NO"}")
    println("LIVE_OBSERVE_SOURCE_ERRORS=${snapshot.sourceErrors.size}")
    // Closes the restart handle, then the shared runtime database; an earlier thrown check skips
    // both.
    restartDatabase.close()
    HostRuntime.database.close()
}
