/*
 * Runs a one-shot Nettstay Shadow proof from the command line. It first checks that a token or
 * credential is present, then reads tenant and request settings from environment variables with
 * fallbacks. It obtains an Observe cycle, either freshly run or the latest stored one, then
 * enables Shadow and runs it. Finally it prints KEY=value lines for inspection, all in sequence
 * inside runBlocking, and closes the shared database.
 */
package app.host.shadow

import app.host.HostRuntime
import app.host.observe.NettstayCredential
import app.host.observe.NettstayObservationToken
import app.shared.domain.NettstayShadowProposal
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    // Either source is enough; if both are absent, require throws IllegalArgumentException before
    // any other environment reading or service call.
    require(
        NettstayObservationToken.fromEnvironment() != null || NettstayCredential.fromEnvironment() != null
    ) {
        "Nettstay Shadow proof requires a Nettstay observation token or proof credential"
    }
    // takeIf turns a blank value into null so the elvis default applies, e.g. an unset or
    // all-space variable yields colter-hq.
    val tenantId = System.getenv("COLTER_LIVE_OBSERVE_TENANT_ID")?.takeIf(String::isNotBlank)
        ?: "colter-hq"
    val requestedBy = System.getenv("COLTER_SHADOW_REQUESTED_BY")?.takeIf(String::isNotBlank)
        ?: "operator-shadow-proof"
    val objective = System.getenv("COLTER_LIVE_OBSERVE_OBJECTIVE")?.takeIf(String::isNotBlank)
        ?: "Establish a measurement-ready activation and revenue evidence baseline for Nettstay before any acquisition or consequential action."
    // Both idempotency keys stay null when unset or blank and are passed to the services as they
    // are.
    val observeIdempotencyKey = System.getenv("COLTER_LIVE_OBSERVE_IDEMPOTENCY_KEY")
        ?.takeIf(String::isNotBlank)
    val shadowIdempotencyKey = System.getenv("COLTER_SHADOW_IDEMPOTENCY_KEY")
        ?.takeIf(String::isNotBlank)
    // Only a case-insensitive "true" enables reuse; any other value or an unset variable gives
    // false, since null == true is false.
    val reuseLatestObserve = System.getenv("COLTER_SHADOW_REUSE_LATEST_OBSERVE")
        ?.equals("true", ignoreCase = true) == true

    // Reuse throws IllegalArgumentException when latest returns null; the cycle here is used only
    // for the ids printed below, not passed to Shadow.
    val cycle = if (reuseLatestObserve) {
        requireNotNull(HostRuntime.liveObserveService.latest(tenantId)) {
            "No completed Observe cycle is available for Shadow reuse"
        }
    } else {
        HostRuntime.liveObserveService.run(
            tenantId = tenantId,
            requestedBy = requestedBy,
            idempotencyKey = observeIdempotencyKey,
            objective = objective
        )
    }

    // Shadow is enabled before it is run, with readiness built from the environment for the same
    // requester.
    val state = HostRuntime.nettstayShadowService.enable(
        tenantId = tenantId,
        requestedBy = requestedBy,
        readiness = shadowReadinessFromEnvironment(requestedBy)
    )
    val shadow = HostRuntime.nettstayShadowService.run(
        tenantId = tenantId,
        requestedBy = requestedBy,
        idempotencyKey = shadowIdempotencyKey,
        objective = objective
    )

    println("NETTSTAY_SHADOW_STATE=${state.status}")
    println("NETTSTAY_SHADOW_SCOPE=${state.scope}")
    println("NETTSTAY_SHADOW_READINESS_ID=${state.readinessId}")
    println("NETTSTAY_SHADOW_OBSERVE_CYCLE_ID=${cycle.cycleId}")
    println("NETTSTAY_SHADOW_SNAPSHOT_ID=${cycle.snapshotId}")
    println("NETTSTAY_SHADOW_RUN_ID=${shadow.runId}")
    println("NETTSTAY_SHADOW_STATUS=${shadow.status}")
    println("NETTSTAY_SHADOW_OBJECTIVE=${shadow.objective}")
    println("NETTSTAY_SHADOW_PROPOSALS=${shadow.proposals.size}")
    // Counts unique executive ids across proposals, e.g. executives A, A, B give 2.
    println("NETTSTAY_SHADOW_DISTINCT_EXECUTIVES=${shadow.proposals.map(NettstayShadowProposal::executiveId).distinct().size}")
    println("NETTSTAY_SHADOW_COMPANY_BRAIN_NOTE=${shadow.companyBrainNoteId}")
    // Any proposal whose actualActionTaken is not the literal NONE counts as an actual action.
    println("NETTSTAY_SHADOW_ACTUAL_ACTIONS=${shadow.proposals.count { it.actualActionTaken != "NONE" }}")
    println("NETTSTAY_SHADOW_EXTERNAL_IO_COUNT=${shadow.externalIoCount}")
    println("NETTSTAY_SHADOW_MUTATION_COUNT=${shadow.mutationCount}")
    // all returns true on an empty list, so zero proposals print true here.
    println("NETTSTAY_SHADOW_ALL_DISPATCH_DENIED=${shadow.proposals.all { !it.authorityDenial.allowed }}")
    // Readiness may be null, and then these three lines print null.
    println("NETTSTAY_SHADOW_OUTREACH_ENABLED=${state.readiness?.externalOutreachEnabled}")
    println("NETTSTAY_SHADOW_REAL_EXTERNAL_CONTACT_COUNT=${state.readiness?.realExternalContactCount}")
    println("NETTSTAY_SHADOW_STRIPE_LIVE_STATUS=${state.readiness?.stripeLiveStatus}")
    shadow.proposals.forEach { proposal ->
        val plannedUnit = proposal.expectedMagnitude ?: "UNKNOWN_UNTIL_MEASURED"
        val llmCallStatus = proposal.plannedModelId ?: "NONE"
        // Each proposal becomes one line of thirteen pipe-separated fields, in the fixed order
        // listed.
        println(
            "NETTSTAY_SHADOW_PROPOSAL=${listOf(
                proposal.executiveId,
                proposal.actionClass,
                proposal.simulationKind,
                proposal.expectedDirection,
                plannedUnit,
                proposal.timeHorizon,
                proposal.confidence,
                proposal.executionKind,
                llmCallStatus,
                "${proposal.providerId}/${proposal.modelId}",
                proposal.actualActionTaken,
                proposal.authorityDenial.externalIoCount,
                proposal.authorityDenial.mutationCount
            ).joinToString("|")}"
        )
    }
    // Closes the shared HostRuntime database once all results are printed.
    HostRuntime.database.close()
}
