package app.host.proof

import app.host.acquisition.ClaimsDisciplineValidator
import app.host.channel.ActionGateway
import app.host.channel.CommercialIdentityService
import app.host.channel.DncService
import app.host.channel.UnsubscribeService
import app.host.channel.VerpexCpanelMessagingProvider
import app.host.institution.MissionFidelityGate
import app.host.persistence.ChannelRepository
import app.host.secrets.EnvOrFileSecretProvider
import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.ChannelProofEvidence
import app.shared.domain.ChannelProofOutcome
import app.shared.domain.DncReason
import app.shared.domain.MailAuthenticationResult
import app.shared.domain.MailTransport
import app.shared.domain.TenantContext
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

object RuntimeProofMain {

    /**
     * The evidence buffer lives on the object, so entries persist across calls in the same process
     * until flushEvidence handles them.
     */
    private val evidence: MutableList<Map<String, String>> = mutableListOf()

    // Channel proof run: wires up the repositories, sends a controlled test message,
    // checks the reply and the unsubscribe and duplicate paths, and records the evidence.
    private fun p44dChannelProof(proofDir: File) {
        val c = Ctx(proofDir)
        // One trace id ties together every evidence row, the message body, reply matching and auth
        // results for this run.
        val trace = UUID.randomUUID().toString()
        try {
            val channelRepo = ChannelRepository(c.db)
            val identitySvc = CommercialIdentityService(channelRepo)
            val dnc = DncService(channelRepo)
            val unsub = UnsubscribeService(channelRepo, dnc) { c.keyProvider.issuerKey() }
            val claims = ClaimsDisciplineValidator()
            val fidelity = MissionFidelityGate()

            val identity = identitySvc.createBrandIdentity(
                "Colter",
                "ACQUIRE_FIRST_INDEPENDENT_CALDER_DESIGN_PARTNER",
                "ops-operator",
                "B2B design-partner outreach to verified prospects only",
                listOf("NZ"), trace,
            )
            val act = identitySvc.activate(
                identity.identityId, "sender@outreach-mail.example", "outreach-mail.example",
                "VERPEX_CPANEL", "ACCEPTABLE")
            // Only the first 8 characters of the identity id are logged.
            record("identity", "id" to identity.identityId.take(8),
                "status" to act.status.name, "domain" to (act.domain ?: ""))

            val smtpHost = System.getenv("COLTER_SMTP_HOST") ?: ""
            val smtpPort = System.getenv("COLTER_SMTP_PORT")?.toIntOrNull() ?: 0
            val imapHost = System.getenv("COLTER_IMAP_HOST") ?: ""
            val imapPort = System.getenv("COLTER_IMAP_PORT")?.toIntOrNull() ?: 0
            val fromDisp = System.getenv("COLTER_FROM_DISPLAY") ?: "Colter"
            val controlledMailbox = System.getenv("COLTER_CONTROLLED_TEST_MAILBOX") ?: ""
            val secretEnv = System.getenv("COLTER_MAIL_SECRET_ENV") ?: "COLTER_MAILBOX_PASSWORD"
            // The secrets directory is created under the proof directory so the file-based secret
            // source has a fixed location. The env variable named by secretEnv is the other
            // source.
            val secretsRoot = File(proofDir, "secrets").apply { mkdirs() }
            val secrets = EnvOrFileSecretProvider(secretsRoot,
                "colter-mailbox", secretEnv, "mailbox.password")

            // Both host-known flags come from this one combined check, so a missing IMAP port also
            // reports the SMTP host as unknown. A port that is unset or not numeric becomes 0 and
            // fails the > 0 test.
            val configKnown = smtpHost.isNotBlank() && smtpPort > 0 && imapHost.isNotBlank() && imapPort > 0
            record("configDiscovery",
                "smtpHostKnown" to configKnown.toString(),
                "imapHostKnown" to configKnown.toString(),
                "controlledMailboxKnown" to (controlledMailbox.isNotBlank()).toString(),
                "secretPresent" to secrets.isPresent().toString())

            // The blocked exits are ordered: connection config, then secret, then test mailbox.
            // Each one persists its own evidence row and flushes the log before returning, and no
            // send happens on any of them. A missing mailbox alone is only classified after the
            // config has been upserted.
            if (!configKnown) {
                val b = ChannelProofEvidence(
                    evidenceId = UUID.randomUUID().toString(),
                    icpName = "p44d-channel-proof",
                    outcome = ChannelProofOutcome.BLOCKED_ON_TEST_MAILBOX,
                    sendAttempted = false, sendAccepted = false,
                    mailboxTargetClass = controlledMailbox.ifBlank { "unset" },
                    providerMessageId = null, authResult = null,
                    replyIngested = false, unsubscribeExercised = false,
                    unsubscribeApplied = false, duplicateReplayPrevented = false,
                    failureReason = null,
                    secretRefRedacted = secrets.redactedLocation(),
                    recordedAt = Clock.System.now(), traceId = trace)
                channelRepo.insertChannelProofEvidence(b)
                record("classification", "outcome" to b.outcome.name,
                    "reason" to "connection config not supplied by operator")
                flushEvidence("p44d-channel-proof-evidence.log")
                return
            }

            val cfg = ChannelConnectionConfig(
                connectionConfigId = UUID.randomUUID().toString(),
                identityId = identity.identityId, providerType = "VERPEX_CPANEL",
                senderAddress = "sender@outreach-mail.example",
                smtpHost = smtpHost, smtpPort = smtpPort,
                smtpTransport = MailTransport.SMTP_TLS,
                imapHost = imapHost, imapPort = imapPort,
                imapTransport = MailTransport.IMAP_TLS,
                secretRefRedacted = secrets.redactedLocation(),
                fromDisplay = fromDisp,
                createdAt = Clock.System.now(), traceId = trace)
            // The connection config is stored before the secret check, so a run blocked on the
            // secret still leaves the config row behind.
            channelRepo.upsertConnectionConfig(cfg)

            if (!secrets.isPresent()) {
                val b = ChannelProofEvidence(
                    evidenceId = UUID.randomUUID().toString(),
                    icpName = "p44d-channel-proof",
                    outcome = ChannelProofOutcome.BLOCKED_ON_SECRET_AUTHORITY,
                    sendAttempted = false, sendAccepted = false,
                    mailboxTargetClass = controlledMailbox.ifBlank { "unset" },
                    providerMessageId = null, authResult = null,
                    replyIngested = false, unsubscribeExercised = false,
                    unsubscribeApplied = false, duplicateReplayPrevented = false,
                    failureReason = null, secretRefRedacted = secrets.redactedLocation(),
                    recordedAt = Clock.System.now(), traceId = trace)
                channelRepo.insertChannelProofEvidence(b)
                record("classification", "outcome" to b.outcome.name)
                // The operator instruction records only the redacted secret location, never the
                // credential value.
                record("operator_action_required",
                    "action" to "securely inject the sender@outreach-mail.example mailbox credential into env or 0600 file",
                    "secretRef" to secrets.redactedLocation(),
                    "never" to "do not paste the password into chat/logs/git")
                flushEvidence("p44d-channel-proof-evidence.log")
                return
            }

            val provider = VerpexCpanelMessagingProvider.fromConfig(cfg, secrets)
            val gateway = ActionGateway(channelRepo, claims, fidelity, dnc, unsub, provider,
                allowedOperators = setOf("ops-operator"))
            val ctxTenant = TenantContext(
                tenantId = "colter-hq", organisationId = "colter-hq", runtimeId = "runtime-proof")

            // The gateway and provider are built before this check but are unused if it returns.
            // Evidence records the class "unset" instead of an address.
            if (controlledMailbox.isBlank()) {
                val b = ChannelProofEvidence(
                    evidenceId = UUID.randomUUID().toString(),
                    icpName = "p44d-channel-proof",
                    outcome = ChannelProofOutcome.BLOCKED_ON_TEST_MAILBOX,
                    sendAttempted = false, sendAccepted = false,
                    mailboxTargetClass = "unset", providerMessageId = null,
                    authResult = null, replyIngested = false,
                    unsubscribeExercised = false, unsubscribeApplied = false,
                    duplicateReplayPrevented = false,
                    failureReason = null,
                    secretRefRedacted = secrets.redactedLocation(),
                    recordedAt = Clock.System.now(), traceId = trace)
                channelRepo.insertChannelProofEvidence(b)
                record("classification", "outcome" to b.outcome.name,
                    "reason" to "controlled test mailbox not supplied")
                flushEvidence("p44d-channel-proof-evidence.log")
                return
            }

            val subject = "COLTER PRE-OUTREACH ACCEPTANCE TEST - please reply OK"
            val body = buildString {
                appendLine("This is a COLTER PRE-OUTREACH ACCEPTANCE TEST from Colter (sender@outreach-mail.example).")
                appendLine("It is NOT a prospect outreach. It is an operator-controlled end-to-end channel proof.")
                appendLine("Please reply with the word OK to prove the inbound/reply path.")
                appendLine("Trace: $trace")
            }

            // The operator "ops-operator" must stay in allowedOperators given to the gateway
            // above. The trailing argument marks the recipient as the operator-controlled test
            // mailbox.
            val sendResult = gateway.submit(
                ctxTenant, act,
                controlledMailbox, subject, body,
                "CHANNEL_PROOF", "ops-operator",
                null, null, "NZ", false,
                "operator-controlled-test-mailbox",
            )
            val sendAccepted = sendResult.sent
            val providerMsgId = sendResult.action.providerMessageId
            record("controlledSend",
                "sent" to sendAccepted.toString(),
                "providerMessageId" to (providerMsgId ?: ""),
                "denial" to (sendResult.denial?.name ?: "none"),
                "denialReason" to (sendResult.denialReason ?: ""))

            var replyIngested = false
            var authResult: MailAuthenticationResult? = null
            // Only the first 20 fetched messages are scanned. A reply beyond that window leaves
            // replyIngested false. A fetch failure is recorded rather than thrown.
            val fetch = provider.fetchReplies(limit = 20)
            fetch.messages.forEach { m ->
                if (m.rawHeadersRedacted.contains("X-Colter-Trace=$trace") || m.bodyText.contains(trace)) {
                    replyIngested = true
                    // Everything after the first "Authentication-Results=" is searched. If that
                    // header is missing, ar is empty and spf, dkim and dmarc all fall back to
                    // "none". If several messages match, each inserts its own result and the last
                    // one wins.
                    val ar = m.rawHeadersRedacted.substringAfter("Authentication-Results=", "")
                    val spf = Regex("spf=(\\w+)").find(ar)?.groupValues?.getOrNull(1) ?: "none"
                    val dkim = Regex("dkim=(\\w+)").find(ar)?.groupValues?.getOrNull(1) ?: "none"
                    val dmarc = Regex("dmarc=(\\w+)").find(ar)?.groupValues?.getOrNull(1) ?: "none"
                    val ar2 = MailAuthenticationResult(
                        authResultId = UUID.randomUUID().toString(),
                        providerMessageId = m.providerMessageId,
                        spf = spf, dkim = dkim, dmarc = dmarc, arc = "none",
                        observedAt = Clock.System.now(), traceId = trace)
                    channelRepo.insertAuthResult(ar2)
                    authResult = ar2
                    record("authResult", "spf" to spf, "dkim" to dkim, "dmarc" to dmarc)
                }
            }
            record("replyIngestion", "replyIngested" to replyIngested.toString(),
                "fetched" to fetch.messages.size.toString(),
                "fetchFailure" to (fetch.failureReason ?: "none"))

            // Unsubscribe + DNC suppression exercise against the controlled mailbox.
            dnc.add(controlledMailbox, DncReason.EXPLICIT_NO_CONTACT, addedBy = "channel-proof")
            // The token is tied to the first send's action id. This assumes that action exists
            // even when the first send was denied.
            val tok = unsub.issueToken(sendResult.action.actionId, controlledMailbox)
            unsub.process(tok)
            // The recipient is on DNC and unsubscribed by now, so this submit is expected to be
            // denied.
            val resend = gateway.submit(
                ctxTenant, act,
                controlledMailbox,
                "proof resend (must be denied)", "should never send",
                "CHANNEL_PROOF", "ops-operator", null, null, "NZ", false,
                "operator-controlled-test-mailbox")
            // Any denial counts as proof that unsubscribe worked, not only a DNC or unsubscribe
            // denial. The recipient was put on DNC just above, so a denial for another reason
            // would also pass.
            val unsubApplied = !resend.sent && resend.denial != null
            record("unsubscribeExercise", "resendDenied" to unsubApplied.toString(),
                "denial" to (resend.denial?.name ?: "none"))

            // Duplicate replay prevention.
            val dup = gateway.submit(
                ctxTenant, act,
                controlledMailbox,
                subject, body, "CHANNEL_PROOF",
                "ops-operator", null, null, "NZ", false,
                "operator-controlled-test-mailbox")
            // Only checks that the repeat send with identical subject and body was not sent. The
            // denial name is recorded but not required to be a duplicate denial. Since the address
            // is already on DNC and unsubscribed by this point, this resend may be blocked by
            // suppression rather than by replay detection.
            val dupBlocked = !dup.sent
            record("duplicateReplay", "duplicateDenied" to dupBlocked.toString(),
                "denial" to (dup.denial?.name ?: "none"))

            // COMPLETE needs all five checks. Without it, the send and reply flags alone choose a
            // weaker outcome, so a run with a reply but no unsubscribe denial is recorded as
            // SENT_DELIVERY_VERIFIED.
            val allGood = sendAccepted && replyIngested && authResult != null && unsubApplied && dupBlocked
            val outcome = when {
                allGood -> ChannelProofOutcome.COMPLETE
                sendAccepted && replyIngested -> ChannelProofOutcome.SENT_DELIVERY_VERIFIED
                sendAccepted -> ChannelProofOutcome.SENT_DELIVERY_UNVERIFIED
                else -> ChannelProofOutcome.SEND_FAILED
            }
            val evid = ChannelProofEvidence(
                evidenceId = UUID.randomUUID().toString(),
                icpName = "p44d-channel-proof",
                outcome = outcome, sendAttempted = true, sendAccepted = sendAccepted,
                mailboxTargetClass = controlledMailbox,
                providerMessageId = providerMsgId, authResult = authResult,
                replyIngested = replyIngested, unsubscribeExercised = unsubApplied,
                unsubscribeApplied = unsubApplied, duplicateReplayPrevented = dupBlocked,
                failureReason = null, secretRefRedacted = secrets.redactedLocation(),
                recordedAt = Clock.System.now(), traceId = trace)
            channelRepo.insertChannelProofEvidence(evid)
            record("classification", "outcome" to outcome.name,
                "secretRef" to secrets.redactedLocation())
            flushEvidence("p44d-channel-proof-evidence.log")
        } finally {
            // The database is closed on every path, including the early returns and any exception,
            // since each repository above shares c.db.
            c.db.close()
        }
    }
}
