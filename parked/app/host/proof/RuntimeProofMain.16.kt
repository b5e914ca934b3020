package app.host.proof

import app.host.channel.DmarcHardeningService
import app.host.channel.NzLegalSendGate
import app.host.institution.MissionCellRuntime
import app.host.persistence.ChannelRepository
import app.host.persistence.InstitutionRepository
import app.shared.domain.MissionCellStatus
import app.shared.domain.OutboundStatus
import java.io.File

object RuntimeProofMain {

    private fun p44dRestart(proofDir: File) {
        val ctx = Ctx(proofDir)
        try {
            val channelRepo = ChannelRepository(ctx.db)
            val proofs = channelRepo.loadChannelProofEvidence()
            val outbounds = channelRepo.loadOutboundAll("colter-hq")
            val dncCount = channelRepo.loadDncEntries().size
            // Counts are read straight from the database after a fresh Ctx is opened, so they show
            // what survived a restart rather than in-memory state.
            record("p44d-restart",
                "proofs" to proofs.size.toString(),
                "outbounds" to outbounds.size.toString(),
                "dnc" to dncCount.toString())
            // SENT outbounds are only counted after reload; this routine never sends, so
            // "resendAttempted" is always recorded as false.
            val resends = outbounds.count { it.status == OutboundStatus.SENT }
            record("restart-no-resend",
                "sentActions" to resends.toString(),
                "resendAttempted" to "false")
            // Evidence is flushed inside the try, so the database closes only after the log is
            // written; an exception skips the flush but still closes the database.
            flushEvidence("p44d-restart-evidence.log")
        } finally { ctx.db.close() }
    }

    private fun p44dDmarc(proofDir: File) {
        val ctx = Ctx(proofDir)
        try {
            val channelRepo = ChannelRepository(ctx.db)
            val service = DmarcHardeningService(channelRepo)
            val result = service.decide()
            record("p44d-dmarc",
                "beforePolicy" to result.beforePolicy,
                "recommendedPolicy" to result.recommendedPolicy,
                "stage" to result.recommendationStage.name,
                "legitimateSenders" to result.legitimateSenders.size.toString(),
                "enforcementStatus" to result.enforcementStatus,
                "operatorAction" to result.dnsOperatorAction.take(200))
            if (result.legitimateSenders.isEmpty()) {
                // Without any observed legitimate sender, no enforcement is recommended.
                record("dmarc-operator-action", "action" to "HOLD_NONE - channel runtime proof pending operator secret injection; no enforcement recommendation without real sender evidence")
            }
            flushEvidence("p44d-dmarc-evidence.log")
        } finally { ctx.db.close() }
    }

    private fun p44dNzUema(proofDir: File) {
        val ctx = Ctx(proofDir)
        try {
            val channelRepo = ChannelRepository(ctx.db)
            val gate = NzLegalSendGate(channelRepo).verifyAndDecide()
            // A second gate instance is built so the AU decision is read independently of the NZ
            // decision.
            val auGate = NzLegalSendGate(channelRepo).auDisabled()
            record("p44d-nz-uema",
                "jurisdiction" to gate.jurisdiction,
                "status" to gate.status.name,
                "openSections" to gate.openSections.size.toString(),
                "closedReasons" to gate.closedReasons.joinToString(" | "),
                "requiredForOpen" to gate.requiredForOpen.size.toString(),
                "auStatus" to auGate.status.name,
                "auReason" to (auGate.closedReasons.firstOrNull() ?: ""))
            // The when is exhaustive over LegalSendGateStatus, so adding a status value fails
            // compilation here until it is handled.
            val operatorAction = when (gate.status) {
                app.shared.domain.LegalSendGateStatus.OPEN -> "GATE_OPEN - all verified sections satisfied; outreach lawful subject to per-prospect consent basis recorded"
                app.shared.domain.LegalSendGateStatus.PARTIAL -> "GATE_PARTIAL - section-level obligations verified from authoritative legislation.govt.nz PDF; s10/s11 satisfied by Colter implementation; s9 makes cold prospect outreach lawful ONLY with s4 consent (express/inferred/deemed) or an s6(b) exclusion. Record per-prospect consent basis before sending."
                app.shared.domain.LegalSendGateStatus.CLOSED -> "GATE_CLOSED - ${gate.closedReasons.joinToString(" | ")}"
            }
            record("nz-uema-operator-action", "action" to operatorAction)
            flushEvidence("p44d-nz-uema-evidence.log")
        } finally { ctx.db.close() }
    }

    private fun p44dRecompile(proofDir: File, institutionDb: java.io.File) {
        val ctx = Ctx(proofDir)
        try {
            val instRepo = InstitutionRepository(ctx.db)
            val runtime = MissionCellRuntime(instRepo)
            val existing = runtime.cells()
            record("p44d-recompile", "existingCells" to existing.size.toString())
            val whatChanged = "OUTREACH_CHANNEL_IDENTITY: BLOCKED -> AVAILABLE (northwind-hq.example/Verpex authority resolved); SEND_PATH: still BLOCKED on operator secret; NZ_UEMA_GATE: CLOSED"
            var rebased = 0; var killed = 0; var mutated = 0
            for (cell in existing) {
                // KILLED cells are skipped so a rerun neither rebases nor kills them again.
                if (cell.status == MissionCellStatus.KILLED) continue
                // The cell waiting on a channel identity is mutated, since that authority is now resolved.
                val isChannelUnblockCell = cell.hypothesis.contains("authorised outreach channel identity can be established")
                // Matching is by hypothesis substring, so a cell whose wording changes falls
                // through to the CONTINUE branch instead of being mutated or killed.
                val decision = if (isChannelUnblockCell) {
                    // A failed mutate is recorded with its message and does not stop the loop; the
                    // mutated counter only rises on success.
                    try { runtime.mutate(cell.missionCellId, "channel identity authority resolved (northwind-hq.example/Verpex); remaining blocker is secret injection + legal gate") { p44dRecompileMutateCell(it) }; mutated++; "MUTATED" } catch (e: Exception) { "MUTATE_FAILED:${e.message}" }
                } else if (cell.hypothesis.contains("cold-outreach-first is the wrong acquisition mechanism")) {
                    // The rebase is written before the kill so the cell's history holds the reason
                    // for stopping ahead of the terminal KILLED status.
                    runtime.rebase(cell.missionCellId, whatChanged, false, "KILL - channel send path still blocked; cold-vs-mediated falsification has no channel to test through, evidence yield zero; recompile post-unblock")
                    runtime.kill(cell.missionCellId, "channel send path blocked; no acquisition mechanism available to falsify", "p44d-recompile"); killed++; "KILLED"
                } else {
                    runtime.rebase(cell.missionCellId, whatChanged, true, "CONTINUE - hypothesis still valid; channel identity available for lawful approach once secret+legal gates open"); rebased++; "CONTINUE"
                }
                // The cell id is cut to 12 characters for the evidence line only; the full id is
                // used for every runtime call.
                record("recompile-cell", "cellId" to cell.missionCellId.take(12), "decision" to decision)
            }
            record("p44d-recompile-summary", "rebased" to rebased.toString(), "killed" to killed.toString(), "mutated" to mutated.toString())
            flushEvidence("p44d-recompile-evidence.log")
        } finally { ctx.db.close() }
    }

    // ============================================================= P44D-PORTFOLIO

    private fun p44dPortfolio(proofDir: File, institutionDb: java.io.File) {
        val ctx = Ctx(proofDir)
        try {
            val channelRepo = ChannelRepository(ctx.db)
            val legalGate = channelRepo.loadLegalSendGate("NZ")
            // Any one source is enough: a non-blank environment variable or a password file under
            // any of the three proof-directory paths. Only existence is checked, not content.
            val secretOk = !System.getenv("COLTER_MAILBOX_PASSWORD").isNullOrBlank() ||
                proofDir.resolve("secrets").resolve("mailbox.password").exists() ||
                proofDir.resolve("secret").resolve("mailbox.password").exists() ||
                proofDir.resolve("p44d").resolve("secrets").resolve("mailbox.password").exists()
            // A missing gate counts as CLOSED.
            val gateStatus = legalGate?.status ?: app.shared.domain.LegalSendGateStatus.CLOSED
            // OPEN and PARTIAL are kept as separate flags because PARTIAL still needs per-prospect
            // consent before any send.
            val legalOpen = gateStatus == app.shared.domain.LegalSendGateStatus.OPEN
            val legalPartial = gateStatus == app.shared.domain.LegalSendGateStatus.PARTIAL
            // "(unset)" is written to the evidence so an absent variable is visible rather than an
            // empty field.
            val controlledMailbox = System.getenv("COLTER_CONTROLLED_TEST_MAILBOX") ?: "(unset)"
            record("p44d-portfolio-preconditions",
                "legalGateStatus" to gateStatus.name,
                "legalGateOpen" to legalOpen.toString(),
                "legalGatePartial" to legalPartial.toString(),
                "secretAuthorityPresent" to secretOk.toString(),
                "controlledMailbox" to controlledMailbox)
            // Portfolio cells are pre-registered here but not executed.
            val portfolio = listOf(
                PortfolioCell("probe-01-proof-before-pitch",
                    "an evidence-led ORION Company Intelligence Review attached as a short private link earns a reply where a generic CTA does not",
                    "NZ owner-led 10-200 staff business matching ICP", ">=1 E3 reply with qualification signal within 14 days",
                    "zero replies across the cell's prospects", listOf("legal gate closes", "unsubscribe/complaint")),
                PortfolioCell("probe-02-direct-question",
                    "a single direct executive question about a verifiable public fact earns more signal than a pitch",
                    "NZ owner-led 10-200 staff business matching ICP", ">=1 E3 reply", "zero replies",
                    listOf("legal gate closes", "unsubscribe/complaint")),
                PortfolioCell("probe-03-referral-adjacency",
                    "identifying as introduced by a known operator-adjacent context (not impersonating) outperforms cold framing",
                    "NZ owner-led 10-200 staff business matching ICP", ">=1 E3 reply + meeting request",
                    "zero replies or negative trust signal", listOf("legal gate closes", "negative security/trust objection"))
            )
            // These values are fixed labels written to the evidence log; nothing in this routine
            // enforces the prospect cap or the single-variant rule.
            record("p44d-portfolio",
                "cells" to portfolio.size.toString(),
                "maxProspects" to "8",
                "aiDisclosure" to "truthful",
                "multiVariant" to "no-prospect-receives-multiple-variants")
            portfolio.forEach { p ->
                record("portfolio-cell",
                    "cellId" to p.cellId,
                    "hypothesis" to p.hypothesis.take(140),
                    "prospects" to p.prospectType,
                    "success" to p.success,
                    "failure" to p.failure,
                    "kill" to p.kill.joinToString(";"))
            }
            // Branch order matters: missing secret with a CLOSED gate is reported first, then a
            // missing secret alone, then OPEN, then PARTIAL. With a secret present and the gate
            // neither OPEN nor PARTIAL, the last branch reports CLOSED.
            record("portfolio-status", "status" to "PRE_REGISTERED_NOT_EXECUTED",
                "blocker" to if (!secretOk && !legalOpen && !legalPartial)
                    "secret authority absent + NZ legal gate CLOSED; outreach would be ungoverned/unlawful"
                else if (!secretOk) "secret authority absent; outreach ungoverned"
                else if (legalOpen) "gate OPEN but no consented prospect registered yet (P44D-R awaits first lawful probe)"
                else if (legalPartial) "NZ legal gate PARTIAL - sections verified but s9 forbids unsolicited cold outreach without per-prospect s4 consent; no Colter prospect has provided s4 consent yet"
                else "NZ legal gate CLOSED; outreach unlawful")
            flushEvidence("p44d-portfolio-evidence.log")
        } finally { ctx.db.close() }
    }

}
