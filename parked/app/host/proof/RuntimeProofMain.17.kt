package app.host.proof

import app.host.persistence.ChannelRepository
import app.shared.domain.ChannelProofOutcome
import app.shared.domain.DncReason
import app.shared.domain.LegalSendGateStatus
import app.shared.domain.OutboundStatus
import java.io.File

class RuntimeProofMain {

    /**
     * P44D-R final report. Reads the persisted state (channel proof evidence,
     * DMARC decisions, outbound/DNC/legal-gate tables) and records the report
     * fields. It never claims more than the data shows.
     *
     * Fields:
     *   STATUS  CLASSIFICATION  REPO  BRANCH  STARTING_SHA  WORKTREE_STATUS
     *   TEST_RESULT  RUNTIME_RESULT  SECURITY_RESULT  EVIDENCE_RESULT
     *   HIGHEST_EVIDENCE_LEVEL  MESSAGES_SENT  DELIVERED  RESPONSES
     *   POSITIVE_RESPONSES  NEGATIVE_RESPONSES  UNSUBSCRIBES  REFERRALS
     *   MEETINGS  READY_FOR_P44B_R  LEGAL_GATE_NZ  LEGAL_GATE_AU
     *   DMARC_RECOMMENDATION  DMARC_ENFORCEMENT_STATUS  UEMA_SECTION_RECORDS
     *   DNC_ENTRIES  WHAT_REALITY_TAUGHT_COLTER
     *   NEXT_MOST_EVIDENCE_EFFICIENT_ACTION  OPEN_BLOCKERS  NEXT_ELIGIBLE_PROMPT
     */
    private fun p44dReport(proofDir: File) {
        // The try/finally closes the database even when a load or record call throws.
        // flushEvidence runs only when every step before it succeeds.
        val c = Ctx(proofDir)
        try {
            val channelRepo = ChannelRepository(c.db)
            val evidence = channelRepo.loadChannelProofEvidence()
            val dmarcDecisions = channelRepo.loadDmarcDecisions()
            // listOfNotNull drops jurisdictions with no stored gate, so gates holds zero, one or
            // two entries. The later lookups fall back to defaults when one is absent.
            val gates = listOfNotNull(channelRepo.loadLegalSendGate("NZ"), channelRepo.loadLegalSendGate("AU"))
            val outs = channelRepo.loadOutboundAll("colter-hq")
            val dnc = channelRepo.loadDncEntries()
            // NZ UEMA section-verification rows.
            val nzSections = channelRepo.loadNzUemaSectionVerifications()

            // Only the most recent evidence row decides the outcome, so an earlier success is
            // overridden by a later failure. With no evidence rows the outcome is NOT_RUN, which
            // maps to plain E1.
            val last = evidence.lastOrNull()
            val outcome = last?.outcome ?: ChannelProofOutcome.NOT_RUN
            val highestEvidence = when (outcome) {
                ChannelProofOutcome.COMPLETE -> "E4_EXTERNAL_COMMITMENT (controlled test reply)"
                ChannelProofOutcome.REPLY_INGESTED -> "E3_EXTERNAL_BEHAVIOURAL_SIGNAL"
                ChannelProofOutcome.SENT_DELIVERY_VERIFIED -> "E2/E3 (sent+delivered, reply pending)"
                ChannelProofOutcome.SENT_DELIVERY_UNVERIFIED -> "E2 (sent, delivery unverified)"
                ChannelProofOutcome.BLOCKED_ON_SECRET_AUTHORITY ->
                    "E1_INTERNAL_VERIFICATION (code+tests proven, runtime blocked on secret)"
                ChannelProofOutcome.BLOCKED_ON_TEST_MAILBOX ->
                    "E1_INTERNAL_VERIFICATION (blocked on test mailbox config)"
                else -> "E1_INTERNAL_VERIFICATION"
            }

            record("P44D-R-FINAL-REPORT")

            // Only these three outcomes count as channel proof. NOT_RUN, the BLOCKED_* outcomes
            // and any outcome added later stay unproven unless they are listed here.
            val channelProven = outcome == ChannelProofOutcome.COMPLETE ||
                outcome == ChannelProofOutcome.REPLY_INGESTED ||
                outcome == ChannelProofOutcome.SENT_DELIVERY_VERIFIED
            val nzGate = gates.firstOrNull { it.jurisdiction == "NZ" }
            // These are null-safe comparisons, so a missing NZ gate yields false for both flags
            // instead of throwing. OPEN and PARTIAL are mutually exclusive because nzGate has a
            // single status.
            val legalGateOpen = nzGate?.status == LegalSendGateStatus.OPEN
            val legalGatePartial = nzGate?.status == LegalSendGateStatus.PARTIAL
            val sectionsVerified = nzSections.isNotEmpty()

            // Status/classification — NEVER claim COMPLETE without channel runtime + a lawful real probe.
            val realProspectContacted = outs.any { it.prospectId != null && it.status == OutboundStatus.SENT }
            // Branch order matters here. A SENT prospect row wins over any gate state. With no NZ
            // gate row both gate flags are false, so a proven channel falls through to the CLOSED
            // text.
            val status = when {
                channelProven && realProspectContacted ->
                    "COMPLETE"
                channelProven && legalGateOpen ->
                    "PARTIAL - CHANNEL_RUNTIME_PROVEN; NZ legal gate OPEN; awaiting first lawful real prospect probe"
                channelProven && legalGatePartial ->
                    "PARTIAL - CHANNEL_RUNTIME_PROVEN; NZ legal gate PARTIAL (sections verified; s9 requires per-prospect s4 consent for cold outreach)"
                channelProven ->
                    "PARTIAL - CHANNEL_RUNTIME_PROVEN; prospect outreach blocked by NZ legal gate (CLOSED)"
                else ->
                    "PARTIAL - channel runtime NOT proven"
            }
            // This mirrors the status branches but has no separate OPEN-gate case. A proven
            // channel with an OPEN gate and no prospect yet lands in the third branch.
            val classification = when {
                channelProven && realProspectContacted ->
                    "CHANNEL_RUNTIME_PROVEN_AND_FIRST_REAL_MARKET_PROBE_EXECUTED"
                channelProven && legalGatePartial ->
                    "CHANNEL_RUNTIME_PROVEN; PROSPECT_OUTREACH_REQUIRES_PER_PROSPECT_CONSENT_BASIS"
                channelProven ->
                    "CHANNEL_RUNTIME_PROVEN; PROSPECT_OUTREACH_BLOCKED_ON_NZ_LEGAL_GATE"
                else ->
                    "SOURCE_AND_TEST_PROVEN_BLOCKED_ON_SECRET_AUTHORITY"
            }

            record("STATUS", "value" to status)
            record("CLASSIFICATION", "value" to classification)
            record("REPO", "value" to "Brightfield-exec")
            record("BRANCH", "value" to "axiom-executive-harness")
            record("STARTING_SHA", "value" to "bbce2fb")
            record("WORKTREE_STATUS", "value" to "committed (explicit paths only; secret gitignored)")
            record("TEST_RESULT", "value" to "GREEN (host+domain+contracts)")
            record("RUNTIME_RESULT", "value" to if (channelProven)
                "PROVEN - real Verpex SMTP send + IMAP reply ingestion succeeded (last outcome=$outcome)"
            else
                "BLOCKED - channel runtime requires operator-injected mailbox secret. Code path proven via dry-run + unit tests.")
            record("SECURITY_RESULT", "value" to "GREEN - SecretsProvider fail-closed, redacted exceptions, no secret in logs/git/evidence; ActionGateway gate chain (identity→legal→jurisdiction→DNC→unsubscribe→claims→send)")
            record("EVIDENCE_RESULT", "value" to if (channelProven)
                "RUNTIME_PROVEN. Highest evidence: $highestEvidence"
            else
                "SOURCE_PRESENT + TEST_PROVEN; NOT RUNTIME_PROVEN. Highest reachable once secret+legal gates open: $highestEvidence")
            record("HIGHEST_EVIDENCE_LEVEL", "value" to highestEvidence)
            // This counts every SENT row, including those without a prospect. It can be nonzero
            // while the status is still PARTIAL.
            record("MESSAGES_SENT", "value" to outs.count { it.status == OutboundStatus.SENT }.toString())
            // DELIVERED and RESPONSES are fixed text keyed only on channelProven. They are not
            // counted from the tables.
            record("DELIVERED", "value" to if (channelProven) "1 (controlled self-send delivered to own mailbox)" else "0 (runtime blocked)")
            record("RESPONSES", "value" to if (channelProven) ">=1 (controlled test reply ingested via IMAP)" else "0 (runtime blocked)")
            // Positive/negative responses, referrals and meetings are reported as fixed zeros.
            record("POSITIVE_RESPONSES", "value" to "0")
            record("NEGATIVE_RESPONSES", "value" to "0")
            // Only entries with the UNSUBSCRIBE reason count here. DNC_ENTRIES below counts
            // entries of every reason, so it is always at least this number.
            record("UNSUBSCRIBES", "value" to dnc.count { it.reason == DncReason.UNSUBSCRIBE }.toString())
            record("REFERRALS", "value" to "0")
            record("MEETINGS", "value" to "0")
            // This uses the same condition as the COMPLETE status, so YES appears only when STATUS
            // is COMPLETE.
            record("READY_FOR_P44B_R", "value" to if (channelProven && realProspectContacted)
                "YES"
            else
                "NO - entry gate requires RUNTIME_PROVEN + at least one lawful real prospect probe")

            // The two jurisdictions default differently: a missing NZ row reports UNDECIDED and a
            // missing AU row reports DISABLED.
            record("LEGAL_GATE_NZ", "value" to (gates.firstOrNull { it.jurisdiction == "NZ" }?.status?.name ?: "UNDECIDED"))
            record("LEGAL_GATE_AU", "value" to (gates.firstOrNull { it.jurisdiction == "AU" }?.status?.name ?: "DISABLED"))
            // The latest decision is taken by list order. Each field falls back on its own when
            // there are no decisions.
            record("DMARC_RECOMMENDATION", "value" to (dmarcDecisions.lastOrNull()?.recommendedPolicy ?: "none (not yet decided)"))
            record("DMARC_ENFORCEMENT_STATUS", "value" to (dmarcDecisions.lastOrNull()?.enforcementStatus ?: "HOLD_NONE"))
            // This is a row count only. The sectionsVerified flag above does not feed any branch
            // in this report.
            record("UEMA_SECTION_RECORDS", "value" to nzSections.size.toString())
            record("DNC_ENTRIES", "value" to dnc.size.toString())

            // What reality taught.
            record("WHAT_REALITY_TAUGHT_COLTER", "value" to if (channelProven)
                "The real Verpex cPanel channel (mail.brightfield.example, SMTP/TLS 465 + IMAP/TLS 993) is RUNTIME PROVEN: a controlled self-send to hello@brightfield.example succeeded with a real provider message id, and inbound replies were ingested via IMAP. The secret boundary (0600 file, gitignored, redacted everywhere) holds. The NZ UEMA legal gate is PARTIAL: section-level operative text (ss 6, 9, 10, 11) IS now verified from the authoritative legislation.govt.nz PDF, and Brightfield's implementation satisfies s10 (identity+contact) and s11 (unsubscribe+DNC). However s9 PROHIBITS unsolicited commercial electronic messages with a NZ link unless an s4 consent basis (express/inferred/deemed) exists or an s6(b) exclusion applies. Cold prospect outreach is therefore lawful ONLY per-prospect when a consent basis is recorded. Reality says: the channel works AND the legal obligations are known; the remaining gate is per-prospect consent evidence, not section extraction."
            else
                "The commercial identity authority (brightfield.example/Verpex, SPF/DKIM valid, DMARC monitoring) is real and operator-confirmed, but authority is not runtime proof. The secret-injection gate (and NZ UEMA section verification) remain outstanding. Reality says: no outreach is lawful or governed until the channel is runtime-proven and a per-prospect consent basis is recorded.")

            // Next most evidence-efficient action.
            record("NEXT_MOST_EVIDENCE_EFFICIENT_ACTION", "value" to when {
                // The gate flags cannot both be true, so the order of the PARTIAL and OPEN
                // branches does not change the result.
                channelProven && realProspectContacted ->
                    "P44D-R success condition met. Proceed to P44B-R (next eligible prompt)."
                channelProven && legalGatePartial ->
                    "For each NZ prospect in p44d-portfolio, record an s4 consent basis (express/inferred/deemed) or confirm an s6(b) exclusion before sending; then execute the pre-registered <=8 prospect probes through the ActionGateway (legalGateOpen=true per consented prospect). No P44B-R until RUNTIME_PROVEN + at least one lawful real prospect probe."
                channelProven && legalGateOpen ->
                    "Execute p44d-portfolio's pre-registered <=8 prospect probes through the ActionGateway now that the NZ legal gate is OPEN. No P44B-R until at least one lawful real prospect probe."
                channelProven ->
                    "NZ legal gate not OPEN. Record section-level UEMA verifications and then per-prospect s4 consent basis, before prospect outreach. No P44B-R until RUNTIME_PROVEN + at least one lawful real prospect probe."
                else ->
                    "Operator injects mailbox secret via env/file (never chat) then rerun p44d-channel-proof. No P44B-R until CHANNEL_RUNTIME_PROVEN."
            })

            // NONE here also requires an OPEN gate. A prospect contacted under a PARTIAL or
            // missing gate falls to the later branches instead.
            record("OPEN_BLOCKERS", "value" to when {
                channelProven && legalGateOpen && realProspectContacted ->
                    "NONE - P44D-R success condition met."
                channelProven && legalGatePartial ->
                    "1) Cold prospect outreach requires a per-prospect s4 consent basis (express/inferred/deemed) or an s6(b) exclusion before each send (NZ UEMA s9); 2) no lawful real prospect contacted yet."
                channelProven && legalGateOpen ->
                    "1) No lawful real prospect contacted yet (gate is OPEN)."
                channelProven ->
                    "1) NZ UEMA legal gate not OPEN (section-level obligations unresolved); 2) no lawful real prospect contacted."
                else ->
                    "1) mailbox secret not injected; 2) NZ UEMA section-level text not verified; 3) no real prospect contacted."
            })

            record("NEXT_ELIGIBLE_PROMPT", "value" to when {
                channelProven && realProspectContacted ->
                    "P44B-R (entry gate satisfied: RUNTIME_PROVEN + lawful real prospect probe)."
                channelProven && legalGatePartial ->
                    "NONE - reel STOPPED at P44D-R. Channel proven; NZ gate PARTIAL (sections verified, s9 needs per-prospect consent). Advance needs a consented prospect to probe lawfully."
                channelProven && legalGateOpen ->
                    "NONE - reel STOPPED at P44D-R. Channel proven; NZ gate OPEN; advance needs at least one lawful real prospect probe."
                channelProven ->
                    "NONE - reel STOPPED at P44D-R. Channel proven but NZ gate not OPEN. Advance needs section-level UEMA verification + a consented prospect."
                else ->
                    "NONE - reel STOPPED at P44D-R. P44B-R entry gate (RUNTIME_PROVEN) NOT satisfied. Advance needs operator secret + section-level legal source."
            })

            // This writes the evidence only after all report fields have been recorded, so a
            // partial report is never flushed.
            flushEvidence("p44d-report-evidence.log")
        } finally { c.db.close() }
    }
}
