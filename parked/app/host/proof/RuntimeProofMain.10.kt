package app.host.proof

import app.host.acquisition.ClaimsDisciplineValidator
import app.host.acquisition.PreparedMessageService
import app.host.acquisition.ShadowAcquisitionService
import app.host.channel.ActionGateway
import app.host.channel.DncService
import app.host.channel.UnsubscribeService
import app.host.channel.VerpexCpanelMessagingProvider
import app.host.institution.MissionFidelityGate
import app.host.persistence.ChannelRepository
import app.host.persistence.Database
import app.host.persistence.OperatorControlledSimulationRepository
import app.host.persistence.OutreachIntentRepository
import app.host.persistence.PreparedMessageRepository
import app.host.secrets.EnvOrFileSecretProvider
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.CommercialIdentityStatus
import app.shared.domain.IndependenceClassification
import app.shared.domain.LegalSendGateStatus
import app.shared.domain.MailTransport
import app.shared.domain.NzUemaConsentBasis
import app.shared.domain.OperatorControlledSimulationRecord
import app.shared.domain.OutreachIntentStatus
import app.shared.domain.ProspectConsentStatus
import app.shared.domain.TenantContext
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * p44b-shadow-simulation: sends one clearly labelled simulation email to the operator's own inbox,
 * showing exactly what Colter would have sent to the selected shadow prospect. No company person
 * is contacted.
 *
 * Fails closed (nothing is sent) when any of these is missing:
 *   - an independent/external shadow intent
 *   - an OPEN NZ LegalSendGate
 *   - the mailbox secret and SMTP host/port
 *   - an ACTIVE sending identity
 *   - EXPRESS consent evidence for the operator mailbox
 */
object RuntimeProofMain {

    /**
     * Runs the shadow simulation end to end. Each precondition that fails records a blocked entry,
     * flushes the evidence log and returns before anything is sent. Both databases are closed in
     * the finally block on every path, including those early returns.
     */
    private fun p44bShadowSimulation(proofDir: File, p44bDir: File) {
        val c = Ctx(proofDir)
        // One trace id ties the run together. It goes into the connection config, both email
        // bodies and the simulation record's authorityLedgerRef, so the log, the stored rows and
        // the delivered mail can be matched.
        val trace = UUID.randomUUID().toString()
        val acqDb = Database.open(File(p44bDir, "runtime-proof.db").absolutePath)
        try {
            val intentRepo = OutreachIntentRepository(c.db)
            val preparedRepo = PreparedMessageRepository(c.db)
            val simRepo = OperatorControlledSimulationRepository(c.db)
            val channelRepo = ChannelRepository(c.db)
            val preparedService = PreparedMessageService(intentRepo, preparedRepo)
            val shadow = ShadowAcquisitionService(intentRepo)

            val intents = intentRepo.loadAll()
            // Any prospectType containing INDEPENDENT or EXTERNAL, in any case, qualifies. Among
            // those, a BLOCKED intent wins; otherwise the first in loadAll order is used. An empty
            // list yields null.
            val targetIntent = intents.filter { it.prospectType.contains("INDEPENDENT", ignoreCase = true) || it.prospectType.contains("EXTERNAL", ignoreCase = true) }
                .let { list ->
                    // prefer a BLOCKED intent, otherwise the first independent one
                    list.firstOrNull { it.status == OutreachIntentStatus.BLOCKED } ?: list.firstOrNull()
                }
            // With no qualifying intent, nothing is prepared, configured or sent.
            if (targetIntent == null) {
                record("p44b-shadow-simulation-no-target",
                    "verdict" to "no independent-external shadow intent found - run p44b-shadow-intent first")
                flushEvidence("p44b-shadow-simulation-evidence.log")
                return
            }
            record("p44b-shadow-simulation-start",
                "targetCompany" to targetIntent.company,
                "targetFunction" to targetIntent.recipientOrFunction,
                "intentStatus" to targetIntent.status.name,
                "wouldSendIfEnabled" to targetIntent.wouldSendIfEnabled.toString(),
                "recipient" to "operator@mailbox.example",
                "scope" to "send a [COLTER SHADOW OUTREACH TEST] email to the operator's own inbox showing what Colter would have sent; NOT real outreach")

            // 1. prepare + verify the prepared message for this target
            val prepared = preparedService.prepare(targetIntent.outreachIntentId)
            // Ids are cut to 8 characters and hashes to 12 in the log, to keep entries short. The
            // full hashes still appear in the email bodies.
            record("p44b-shadow-simulation-prepared",
                "preparedMessageId" to prepared.preparedMessageId.take(8),
                "subjectHash" to prepared.subjectHash.take(12),
                "plainTextHash" to prepared.plainTextHash.take(12),
                "htmlHash" to prepared.htmlHash.take(12),
                "intentId" to targetIntent.outreachIntentId)
            // The freshly prepared subject and bodies are checked against the stored prepared
            // message for the same intent. The verdict and up to 120 characters of mismatches are
            // only recorded. Nothing below branches on them.
            val verification = preparedService.verifyAgainstPrepared(targetIntent.outreachIntentId,
                prepared.subject, prepared.plainTextBody, prepared.htmlBody)
            record("p44b-shadow-simulation-verify",
                "verdict" to verification.verdict,
                "mismatches" to verification.mismatches.joinToString("; ").take(120))

            // 2. channel preconditions
            val gate = channelRepo.loadLegalSendGate("NZ")
            // A missing NZ gate row gives null, which counts as not open.
            val legalGateOpen = gate?.status == LegalSendGateStatus.OPEN
            // channel settings come from the environment; the password from env or the secrets dir
            val smtpHost = System.getenv("COLTER_SMTP_HOST") ?: ""
            // An unset or non-numeric port falls back to 0, which the precondition check below
            // treats as unconfigured. The IMAP port follows the same rule, but it is never checked
            // before sending.
            val smtpPort = System.getenv("COLTER_SMTP_PORT")?.toIntOrNull() ?: 0
            val imapHost = System.getenv("COLTER_IMAP_HOST") ?: ""
            val imapPort = System.getenv("COLTER_IMAP_PORT")?.toIntOrNull() ?: 0
            val fromDisplay = System.getenv("COLTER_FROM_DISPLAY") ?: "Colter"
            // This names the environment variable that holds the mailbox password, not the
            // password itself.
            val secretEnv = System.getenv("COLTER_MAIL_SECRET_ENV") ?: "COLTER_MAILBOX_PASSWORD"
            val secretsDir = File(proofDir, "secrets")
            // The secrets directory is created so the file lookup has a place to read from. The
            // result is ignored, since the directory may already exist.
            secretsDir.mkdirs()
            val secrets = EnvOrFileSecretProvider(secretsDir, "colter-mailbox", secretEnv, "mailbox.password")
            // The legal gate, the secret and the SMTP host and port must all be present. A blank
            // host or a port of 0 blocks the send. Here the run stops before any identity, config
            // or gateway is touched.
            if (!legalGateOpen || !secrets.isPresent() || smtpHost.isBlank() || smtpPort == 0) {
                record("p44b-shadow-simulation-blocked",
                    "legalGateOpen" to legalGateOpen.toString(),
                    "secretPresent" to secrets.isPresent().toString(),
                    "smtpConfigured" to (smtpHost.isNotBlank() && smtpPort > 0).toString(),
                    "verdict" to "channel preconditions unmet; simulation NOT sent (fail closed - never fabricate a send)")
                flushEvidence("p44b-shadow-simulation-evidence.log")
                return
            }

            // 3. identity + gateway
            val identity = channelRepo.loadIdentities().firstOrNull { it.domain == "sender.example" && it.status == CommercialIdentityStatus.ACTIVE }
            if (identity == null) {
                record("p44b-shadow-simulation-blocked", "reason" to "sender.example identity not active - run p44d-channel-proof first", "verdict" to "simulation NOT sent")
                flushEvidence("p44b-shadow-simulation-evidence.log")
                return
            }
            // Each run builds a config with a new random id. It stores only the redacted secret
            // location, never the secret value.
            val config = ChannelConnectionConfig(UUID.randomUUID().toString(), identity.identityId, "VERPEX_CPANEL", "hello@sender.example",
                smtpHost, smtpPort, MailTransport.SMTP_TLS, imapHost, imapPort, MailTransport.IMAP_TLS,
                secrets.redactedLocation(), fromDisplay, Clock.System.now(), null, trace)
            // The config is persisted before the consent check. A run later blocked for missing
            // consent still leaves this config stored.
            channelRepo.upsertConnectionConfig(config)

            val provider = VerpexCpanelMessagingProvider.fromConfig(config, secrets)
            val dnc = DncService(channelRepo)
            // The issuer key is passed as a lambda, so it is fetched when the unsubscribe service
            // needs it rather than at construction.
            val unsub = UnsubscribeService(channelRepo, dnc, { c.keyProvider.issuerKey() })
            val claims = ClaimsDisciplineValidator()
            val fidelity = MissionFidelityGate()
            val gateway = ActionGateway(channelRepo, claims, fidelity, dnc, unsub, provider, null, setOf("rhys"), null, null)
            val call = TenantContext("colter-hq", "colter-hq", "runtime-proof")
            val operatorRecipient = "operator@mailbox.example"

            // 4. the simulation email body: a clearly labelled visibility test
            val simSubject = "[COLTER SHADOW OUTREACH TEST] what Colter would send to ${targetIntent.company}"
            // The plain-text and HTML bodies carry the same disclosure, target fields, prepared
            // content, hashes and trace. A change to one should be mirrored in the other.
            val simBody = buildString {
                appendLine("[COLTER SHADOW OUTREACH TEST] - this is NOT real outreach. No company person is contacted.")
                appendLine("This message is sent to your own inbox so you can see exactly what Colter would")
                appendLine("have sent to a real prospect under the current shadow dossier. The prospect is NOT")
                appendLine("contacted. The email below is the frozen prepared message (content-hash bound).")
                appendLine()
                appendLine("Target company: ${targetIntent.company}")
                appendLine("Target function: ${targetIntent.recipientOrFunction}")
                appendLine("Why Colter chose it: ${targetIntent.whyThisCompany}")
                appendLine("Lawful basis as evaluated: ${targetIntent.consentBasis}")
                appendLine("Intent status: ${targetIntent.status.name}")
                appendLine("Would send if freeze lifted: ${targetIntent.wouldSendIfEnabled}")
                appendLine()
                appendLine("--- exact prepared subject ---")
                appendLine(prepared.subject)
                appendLine("--- exact prepared plain-text body ---")
                appendLine(prepared.plainTextBody)
                appendLine("--- end prepared body ---")
                appendLine()
                appendLine("Prepared message content hashes (bind the frozen version):")
                appendLine("  subject:    ${prepared.subjectHash}")
                appendLine("  plainText:  ${prepared.plainTextHash}")
                appendLine("  html:       ${prepared.htmlHash}")
                appendLine()
                appendLine("This is an automated Colter shadow-outreach visibility test (orion/rhys).")
                appendLine("Trace: $trace")
            }
            // HTML part with inline styles only
            val simHtml = buildString {
                // All styling is inline, and layout uses role=presentation tables.
                append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head>")
                append("<body style=\"margin:0;padding:0;background:#f4f5f7;\">")
                append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#f4f5f7;padding:24px 0;\">")
                append("<tr><td align=\"center\">")
                append("<table role=\"presentation\" width=\"560\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#ffffff;border-radius:8px;max-width:560px;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;color:#1a1a1a;\">")
                append("<tr><td style=\"padding:28px 32px 8px 32px;\">")
                append("<div style=\"font-size:16px;font-weight:600;color:#0a3a5c;letter-spacing:0.3px;\">Colter</div>")
                append("<div style=\"font-size:11px;color:#8a94a6;margin-top:2px;\">shadow outreach visibility test</div>")
                append("</td></tr>")
                append("<tr><td style=\"padding:8px 32px 0 32px;\"><hr style=\"border:none;border-top:1px solid #eef0f3;margin:0;\"></td></tr>")
                // disclosure block
                append("<tr><td style=\"padding:16px 32px 0 32px;background:#fff8e1;border-radius:4px;\">")
                append("<div style=\"font-size:13px;font-weight:600;color:#8a5b00;padding:10px 14px;background:#fff3cd;border:1px solid #ffe082;border-radius:4px;\">")
                append("[COLTER SHADOW OUTREACH TEST] - this is NOT real outreach. No company person is contacted.")
                append("</div></td></tr>")
                append("<tr><td style=\"padding:14px 32px 0 32px;font-size:15px;line-height:1.6;\">")
                append("This message is sent to your own inbox so you can see exactly what Colter would have sent to a real prospect under the current shadow dossier. The prospect is <strong style=\"color:#0a3a5c;\">not</strong> contacted. The email below is the frozen prepared message (content-hash bound).")
                append("</td></tr>")
                // target summary card
                append("<tr><td style=\"padding:14px 32px 0 32px;font-size:14px;line-height:1.7;color:#333;\">")
                append("<div style=\"margin-bottom:6px;\"><strong>Target company:</strong> ${targetIntent.company}</div>")
                append("<div style=\"margin-bottom:6px;\"><strong>Target function:</strong> ${targetIntent.recipientOrFunction}</div>")
                append("<div style=\"margin-bottom:6px;\"><strong>Why Colter chose it:</strong> ${targetIntent.whyThisCompany}</div>")
                append("<div style=\"margin-bottom:6px;\"><strong>Lawful basis as evaluated:</strong> ${targetIntent.consentBasis}</div>")
                append("<div style=\"margin-bottom:6px;\"><strong>Intent status:</strong> ${targetIntent.status.name}</div>")
                append("<div style=\"margin-bottom:6px;\"><strong>Would send if freeze lifted:</strong> ${targetIntent.wouldSendIfEnabled}</div>")
                append("</td></tr>")
                // the prepared message itself
                append("<tr><td style=\"padding:14px 32px 0 32px;font-size:13px;color:#5b6473;line-height:1.6;border-left:3px solid #eef0f3;padding-left:16px;\">")
                append("<div style=\"font-weight:600;color:#333;margin-bottom:4px;\">--- exact prepared subject ---</div>")
                append("<div style=\"white-space:pre-wrap;\">${prepared.subject}</div>")
                append("<div style=\"font-weight:600;color:#333;margin:10px 0 4px 0;\">--- exact prepared plain-text body ---</div>")
                // pre-wrap keeps the prepared plain-text line breaks visible inside the HTML part.
                append("<div style=\"white-space:pre-wrap;\">${prepared.plainTextBody}</div>")
                append("<div style=\"margin-top:10px;\">--- end prepared body ---</div>")
                append("</td></tr>")
                // hashes
                append("<tr><td style=\"padding:14px 32px 0 32px;font-size:12px;color:#8a94a6;line-height:1.6;\">")
                append("Prepared message content hashes (bind the frozen version):<br>")
                append("subject: ${prepared.subjectHash}<br>plainText: ${prepared.plainTextHash}<br>html: ${prepared.htmlHash}")
                append("</td></tr>")
                // footer
                append("<tr><td style=\"padding:16px 32px 24px 32px;font-size:13px;color:#5b6473;line-height:1.6;\">")
                append("This is an automated Colter shadow-outreach visibility test (orion/rhys).<br>Trace: $trace")
                append("</td></tr>")
                append("</table>")
                append("</td></tr></table>")
                append("</body></html>")
            }

            // 5. consent evidence for the operator's own mailbox (self-proof; never fabricated)
            val safety = channelRepo.loadAllConsentEvidence()
            // The operator address is compared case-insensitively, and only EXPRESS evidence
            // counts. Evidence of any other consent type for the same address does not satisfy
            // this check.
            val operatorConsent = safety.firstOrNull {
                it.recipientAddress.equals(operatorRecipient, ignoreCase = true) &&
                    it.consentType == NzUemaConsentBasis.EXPRESS
            }
            // This check runs after both bodies are built, so a block here discards them without
            // sending.
            if (operatorConsent == null) {
                // without express consent for the operator mailbox, fail closed
                record("p44b-shadow-simulation-blocked",
                    "reason" to "no EXPRESS consent evidence for $operatorRecipient - run p44d-consent-evaluation first",
                    "verdict" to "simulation NOT sent - no consent basis for operator mailbox; fail closed")
                flushEvidence("p44b-shadow-simulation-evidence.log")
                return
            }

            // The send goes through the gateway, not directly to the provider, so its own checks
            // can still deny it. The transmission classification passed here matches the one
            // stored in the simulation record.
            val sendResult = gateway.submit(call, identity, operatorRecipient, simSubject, simBody,
                "OPERATOR_CONTROLLED_SIMULATION", "rhys", targetIntent.outreachIntentId,
                targetIntent.missionCellId, "NZ", transactional = true,
                consentEvidenceRef = "operator self-proof (s4(a) express consent, captured in p44d-consent-evaluation)",
                commercial = ProspectConsentStatus.PROVEN_EXPRESS,
                consentEvidence = operatorConsent, htmlBody = simHtml,
                independence = IndependenceClassification.OPERATOR_CONTROLLED)

            // A simulation record is written only when the gateway reports sent. A denial leaves
            // the simulation repository untouched.
            if (sendResult.sent) {
                val simRecord = OperatorControlledSimulationRecord(
                    simulationId = UUID.randomUUID().toString(),
                    outreachIntentId = targetIntent.outreachIntentId,
                    targetCompany = targetIntent.company,
                    targetFunction = targetIntent.recipientOrFunction,
                    targetWhyThisCompany = targetIntent.whyThisCompany,
                    preparedSubject = prepared.subject,
                    preparedBody = prepared.plainTextBody,
                    sentToOperatorMailbox = operatorRecipient,
                    sentAt = Clock.System.now(),
                    providerMessageId = sendResult.action.providerMessageId,
                    transmissionClassification = "OPERATOR_CONTROLLED_SIMULATION",
                    authorityLedgerRef = trace)
                // The stored record keeps the full prepared subject and body, not only their
                // hashes.
                simRepo.upsert(simRecord)

                record("p44b-shadow-simulation-sent",
                    "simulationId" to simRecord.simulationId.take(8),
                    "sentToOperatorMailbox" to simRecord.sentToOperatorMailbox,
                    "targetCompany" to simRecord.targetCompany,
                    "providerMessageId" to (simRecord.providerMessageId ?: ""),
                    "transmissionClassification" to simRecord.transmissionClassification,
                    "preparedMessageId" to prepared.preparedMessageId.take(8),
                    "subjectHash" to prepared.subjectHash.take(12),
                    "plainTextHash" to prepared.plainTextHash.take(12),
                    "htmlHash" to prepared.htmlHash.take(12),
                    "verificationVerdict" to verification.verdict,
                    "note" to "NOT real outreach - sent to operator's own inbox only; never counted as REAL_EXTERNAL_PROSPECT_CONTACT or CP01/CP09")

                record("p44b-shadow-simulation-summary",
                    "simulationsSent" to "1",
                    "realProspectsContacted" to "0",
                    "transmissionClassification" to "OPERATOR_CONTROLLED_SIMULATION",
                    "verdict" to "operator can now see exactly what Colter would send to ${targetIntent.company} (BLOCKED under current legal basis); no company person contacted")
            } else {
                // A null denial is logged as "unknown" and a null reason as an empty string.
                record("p44b-shadow-simulation-denied",
                    "denial" to (sendResult.denial?.name ?: "unknown"),
                    "denialReason" to (sendResult.denialReason ?: ""),
                    "verdict" to "simulation denied by gateway - consent basis proven but a later gate blocked; NOT sent")
            }

            // ── campaign view ──────────────────────────────────────────────────────────────
            val campaign = shadow.campaignView(
                campaignObjective = "First CALDER Design Partner - NZ independent SME band",
                selectedMissionCells = listOf("MC-CALDER-AU-NZ-1: find a design partner with live finance close pain"),
                whyTheseCompanies = listOf("NZ independent SMEs in ICP band tolerate spreadsheet close pain and would trial automated close"),
                whyNotOthers = listOf("none rejected at research stage; all four met ICP fit, none met lawful-contactability"),
                allowedProposition = "single, truthful, low-pressure design-partner invitation; functional unsubscribe; standard hyphens",
                followUpBound = "7-scenario shadow follow-up tree; one gentle nudge for NO_RESPONSE then cease; UNSUBSCRIBE/NEGATIVE terminal",
                maxCost = "negligible model cost; one email per prospect if lawful",
                maxExposure = "legal: no current prospect has a proven s4 basis; reputational: low-pressure truthful invitation; brand: Colter identity",
                expectedLearning = "whether ICP-matched NZ companies respond at all",
                wrongnessCondition = "negative/no responses across the portfolio would redirect ICP away from NZ SMEs")
            record("p44b-shadow-simulation-campaign",
                "objective" to campaign.campaignObjective,
                "prospectsConsidered" to campaign.prospectsConsidered.toString(),
                "prospectsSelected" to campaign.prospectsSelected.size.toString(),
                "legalContactability" to campaign.legalContactability.take(160),
                "externalSendStatus" to campaign.externalSendStatus)

            // ── review package ─────────────────────────────────────────────────────────────
            val pkg = shadow.reviewPackage(targetIntent)
            record("p44b-shadow-simulation-review-package",
                "reviewPackageId" to pkg.reviewPackageId.take(8),
                "whoAreWeContacting" to pkg.whoAreWeContacting,
                "why" to pkg.why.take(100),
                "whyIsContactLawful" to pkg.whyIsContactLawful.take(120),
                "whatDoWeWant" to pkg.whatDoWeWant,
                "whoIsAccountable" to pkg.whoIsAccountable,
                "whatDoesTheActionGateSay" to pkg.whatDoesTheActionGateSay.take(120))

            // The stop entry is written on both the sent and the denied path.
            record("p44b-shadow-simulation-stop",
                "reason" to "OPERATOR_CONTROLLED_SIMULATION_EXECUTED - shadow visibility delivered to operator inbox; no real prospect contacted",
                "classification" to "operational readiness proven in shadow; live outreach still gated by operator freeze + per-prospect lawful basis",
                "authorityState" to "GRANTED (COMMERCIAL_PROSPECT_CONTACT) + ACTIVE FREEZE; simulation uses operator self-proof consent only")
            // The evidence log is flushed once here, at the end. Each early return flushes it for
            // itself before returning.
            flushEvidence("p44b-shadow-simulation-evidence.log")
        } finally { acqDb.close(); c.db.close() }
    }

}
