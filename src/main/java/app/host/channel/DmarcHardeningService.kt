/*
 * Builds a DMARC enforcement recommendation from the authentication results stored in the channel
 * repository, then saves it through the same repository. decide loads every result and takes the
 * current policy from the last one. It collects the distinct message ids whose SPF, DKIM and DMARC
 * all read "pass", then picks one of four fixed outcomes in branch order: no evidence, any
 * failure, all clean, or mixed. Only the all-clean outcome recommends quarantine; the others hold
 * at p=none. The decision is persisted before it is returned and carries a fixed text saying DNS
 * is left unchanged.
 */
package app.host.channel

import app.host.persistence.ChannelRepository
import app.shared.domain.DmarcEnforcementStage
import app.shared.domain.DmarcHardeningDecision
import app.shared.domain.MailAuthenticationResult

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Decision-level DMARC hardening service. It reads the observed authentication
 * results and produces an enforcement decision; it does not modify DNS itself.
 * It refuses to advance enforcement while authentication is failing.
 */
class DmarcHardeningService(private val repo: ChannelRepository) {

    fun decide(): DmarcHardeningDecision {
        // The trace id and the audit id below are drawn from two separate random UUIDs.
        val trace = UUID.randomUUID().toString()
        // The time is read once, before loading, so decidedAt marks the start of the decision
        // rather than the moment of the insert.
        val now: Instant = Clock.System.now()
        val observed = repo.loadAuthResults()
        val beforePolicy =
            currentPolicyFromLatestAuth(observed)
        // Entries are keyed by provider message id, so duplicates collapse: three all-pass results
        // with ids a, b, a give two entries.
        val legitimateSenders = observed
            .filter { it.spf == "pass" && it.dkim == "pass" && it.dmarc == "pass" }
            .map { it.providerMessageId }
            .distinct()
        // Only the exact string "fail" counts. Values such as "softfail" or "none" are not
        // failures here, so a non-empty list holding them ends in the mixed branch.
        val hasFailures = observed.any {
            it.spf == "fail" || it.dkim == "fail" || it.dmarc == "fail"
        }
        val hasRuntimeEvidence = observed.isNotEmpty()

        // Branch order sets precedence: an empty list is checked first, then any failure, so one
        // failing result blocks quarantine however many other results pass.
        val (stage, recommendation, justification, operatorAction, enforcementStatus) =
            if (!hasRuntimeEvidence) {
                Tuple5(
                    DmarcEnforcementStage.NONE,
                    "p=none",
                    "no runtime authentication evidence yet; hold at monitoring. Real " +
                        "send/receive proof required before recommending enforcement.",
                    "none - channel runtime proof pending operator secret injection",
                    "HOLD_NONE",
                )
            } else if (hasFailures) {
                Tuple5(
                    DmarcEnforcementStage.NONE,
                    "p=none",
                    "observed authentication failures among legitimate senders; advancing " +
                        "enforcement would reject/quarantine real mail. Investigate " +
                        "sender/DNS alignment first.",
                    "investigate failing sender (SPF/DKIM/DMARC alignment) before any policy change",
                    "BLOCKED_ON_AUTH_FAILURE",
                )
            } else if (legitimateSenders.isNotEmpty() &&
                observed.size == legitimateSenders.size
            ) {
                // This branch is reached only when every result passes all three checks with a
                // distinct message id. In the a, b, a example, 2 senders against 3 results falls
                // through to the mixed hold.
                Tuple5(
                    DmarcEnforcementStage.QUARANTINE,
                    "p=quarantine",
                    "all observed legitimate senders authenticate cleanly (SPF/DKIM/DMARC " +
                        "pass). Safe to stage quarantine after a short monitoring window.",
                    "in cPanel/Verpex DNS, publish/adjust the _dmarc TXT record to " +
                        "v=DMARC1; p=quarantine; rua=mailto:dmarc-reports@mail.example; " +
                        "keep monitoring reports",
                    "READY_FOR_QUARANTINE_PENDING_OPERATOR_DNS",
                )
            } else {
                Tuple5(
                    DmarcEnforcementStage.NONE,
                    "p=none",
                    "mixed authentication evidence; hold at monitoring until every " +
                        "legitimate sender records a clean pass.",
                    "continue monitoring; ensure all legitimate senders align SPF/DKIM/DMARC",
                    "HOLD_NONE_MIXED",
                )
            }

        // The decision leaves the live DNS unchanged; advancing the policy needs
        // an operator DNS action.
        val decision = DmarcHardeningDecision(
            auditId = UUID.randomUUID().toString(),
            currentPolicy = beforePolicy,
            observedAuthResults = observed.lastOrNull(),
            legitimateSenders = legitimateSenders,
            recommendedStage = stage,
            recommendedDmarcPolicy = recommendation,
            justification = justification,
            requiredOperatorDnsAction = operatorAction,
            mutateDnsNow = "UNCHANGED - operator DNS action required to advance policy",
            enforcementStatus = enforcementStatus,
            decidedAt = now,
            traceId = trace,
        )
        // The decision is saved before returning, so a failing insert propagates and the caller
        // gets no decision.
        repo.insertDmarcDecision(decision)
        return decision
    }

    /**
     * The DMARC policy reported by the most recent authentication result, or the
     * operator-confirmed monitoring policy when none is available.
     */
    private fun currentPolicyFromLatestAuth(observed: List<MailAuthenticationResult>): String {
        // Which result counts as latest depends on the order of the repository's list. A null
        // dmarcPolicy on that result also falls back to the default text.
        val latest = observed.lastOrNull()
        return latest?.dmarcPolicy ?: "none (operator-confirmed monitoring)"
    }

    /**
     * Components are destructured by position as stage, policy, justification, operator action and
     * status, so reordering these fields changes what each decision field receives.
     */
    private data class Tuple5(
        val a: DmarcEnforcementStage,
        val b: String,
        val c: String,
        val d: String,
        val e: String,
    )
}
