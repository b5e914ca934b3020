package app.host.channel

import app.host.acquisition.ClaimsDisciplineValidator
import app.host.institution.MissionFidelityGate
import app.host.persistence.ChannelRepository
import app.shared.domain.AuthorityType
import app.shared.domain.ChannelRateLimits
import app.shared.domain.ChannelSecurityEvent
import app.shared.domain.CommercialIdentity
import app.shared.domain.CommercialIdentityStatus
import app.shared.domain.ConsentOnusBundle
import app.shared.domain.EffectiveAuthorityState
import app.shared.domain.IndependenceClassification
import app.shared.domain.NzUemaConsentBasis
import app.shared.domain.OutboundCommercialAction
import app.shared.domain.OutboundStatus
import app.shared.domain.ProspectConsentEvidence
import app.shared.domain.ProspectConsentStatus
import app.shared.domain.TenantContext
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Outbound enforcement point for commercial messages. Runs the gate
 * chain synchronously; denies fail closed and write a ChannelSecurityEvent.
 * Only an ALLOW reaches the provider.
 */
class ActionGateway(
    private val repo: ChannelRepository,
    private val claims: ClaimsDisciplineValidator,
    private val fidelity: MissionFidelityGate,
    private val dnc: DncService,
    private val unsubscribe: UnsubscribeService,
    private val provider: CommercialMessagingProvider,
    private val rateLimits: ChannelRateLimits = ChannelRateLimits(),
    /** Executive ids that hold outbound authority. */
    private val authorisedExecutives: Set<String> = setOf("jordan"),
    /** Effective-authority provider, invoked at send time. When set, every
     *  NON-self-test send to a prospect requires an active operator
     *  company-contact authority grant. A channel-proof self-test bypasses
     *  this gate, as it bypasses the legal-framework, consent-basis and
     *  outreach freeze gates. null = no authority gate wired. */
    private val operatorAuthorityProvider: (() -> EffectiveAuthorityState?)? = null,
    /** Operator-outreach freeze gate. When non-null, it is consulted after
     *  the identity and domain checks and before the legal-framework,
     *  consent and provider steps. A channel-proof self-test bypasses this
     *  gate, exactly as it bypasses the legal and consent gates. */
    private val outreachFreezeGate: ExternalOutreachFreezeGate? = null
) {
    data class GatewayResult(
        val action: OutboundCommercialAction,
        val sent: Boolean,
        val denial: ChannelSecurityEvent? = null,
        val denialReason: String? = null
    )

    /**
     * Submit an outbound action. While [legalGateOpen] is false every send
     * except a channel-proof self-test is denied (fail-closed).
     */
    fun submit(
        ctx: TenantContext,
        identityRef: CommercialIdentity,
        recipient: String,
        subject: String,
        bodyText: String,
        purpose: String,
        executiveId: String,
        prospectId: String?,
        missionCellId: String?,
        jurisdiction: String,
        legalGateOpen: Boolean,
        recipientSource: String,
        campaignId: String? = null,
        experimentId: String? = null,
        variantId: String? = null,
        /** s4 consent basis (default UNKNOWN = fail closed). */
        consentBasis: ProspectConsentStatus = ProspectConsentStatus.UNKNOWN,
        /** NZ UEMA 2007 evidence-backed consent verification (s4). When a
         *  proven consent basis is declared and evidence is present, the
         *  verifier is consulted; a failed verification denies.
         *  null = no consent assertion beyond the declared basis. */
        consentEvidence: ProspectConsentEvidence? = null,
        /** HTML body passed to the provider alongside the plain-text body.
         *  null = text-only. */
        bodyHtml: String? = null,
        /**
         * The prospect's independence classification. OPERATOR_CONTROLLED
         * prospects are exempt from the per-prospect limit; every other
         * classification, including the default UNKNOWN, stays rate-limited.
         */
        prospectIndependence: IndependenceClassification = IndependenceClassification.UNKNOWN
    ): GatewayResult {
        val actionId = UUID.randomUUID().toString()
        val ident = repo.loadIdentity(identityRef.identityId)
        /**
         * The identity is reloaded from the repository rather than trusted from identityRef, so
         * revocation or status changes made since the caller built it are honoured.
         */
        if (ident == null) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.REVOKED_COMMERCIAL_IDENTITY, "identity ${identityRef.identityId} unknown")
        if (ident.status != CommercialIdentityStatus.ACTIVE) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.REVOKED_COMMERCIAL_IDENTITY, "identity ${ident.identityId} is ${ident.status}, not ACTIVE")
        if (ident.revokedAt != null) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.REVOKED_COMMERCIAL_IDENTITY, "identity revoked at ${ident.revokedAt}")
        if (!ident.outboundEnabled) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.IDENTITY_NOT_ACTIVE, "identity outbound not enabled")

        // Fail-closed domain-authentication gate: only an ACCEPTABLE sending
        // domain may send; any other or missing status is denied.
        if (ident.domainAuthenticationStatus != "ACCEPTABLE") {
            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText,
                purpose, executiveId, prospectId, missionCellId, jurisdiction,
                recipientSource, campaignId, experimentId, variantId, legalGateOpen,
                consentBasis, ChannelSecurityEvent.DOMAIN_NOT_AUTHENTICATED,
                "domain authentication is ${ident.domainAuthenticationStatus ?: "unverified"}")
        }

        // A channel-proof self-test (CHANNEL_PROOF purpose, no prospect, sent
        // to the identity's own address) is infrastructure, not a commercial
        // approach to a third party, so it is exempt from the freeze, legal
        // framework, consent and operator-authority gates.
        val isChannelProofSelfTest =
            purpose == "CHANNEL_PROOF" && prospectId == null &&
                recipient.equals(ident.emailAddress, ignoreCase = true)

        // Operator-outreach freeze gate. Sits after identity and domain
        // validation, before the legal-framework / consent / provider gates.
        if (outreachFreezeGate != null && !isChannelProofSelfTest) {
            val freeze = outreachFreezeGate.evaluate(
                recipient, prospectIndependence, prospectId)
            if (freeze is ExternalOutreachFreezeGate.FreezeDecision.Frozen) {
                return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText,
                    purpose, executiveId, prospectId, missionCellId, jurisdiction,
                    recipientSource, campaignId, experimentId, variantId, legalGateOpen,
                    consentBasis, outreachFreezeGate.denialEvent(), freeze.reason)
            }
            // AllowedOperatorControlled and NoActiveFreeze both permit the send.
        }

        // NZ framework gate.
        if (!legalGateOpen && !isChannelProofSelfTest) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.LEGAL_GATE_CLOSED, "NZ legal framework gate is not verified for $jurisdiction")

        // ── s4 consent-basis gate (second legal gate). A real prospect
        // recipient must have a PROVABLE s4 basis (onus of proof on sender).
        // self-test is exempt, mirroring the framework gate above. NOT_PROVEN
        // / UNKNOWN fail closed.
        if (!isChannelProofSelfTest && prospectId != null) {
            // This when must stay exhaustive; a new ProspectConsentStatus value would otherwise
            // fall through and silently allow the send.
            when (consentBasis) {
                ProspectConsentStatus.PROVEN_EXPRESS,
                ProspectConsentStatus.PROVEN_INFERRED,
                    ProspectConsentStatus.PROVEN_DEEMED -> {
                        // NZ UEMA s4(3) deemed consent requires element D
                        // (relevance to the recipient's role). FAIL CLOSED
                        // if relevance cannot be established from recorded
                        // evidence; also re-validate the evidence itself.
                        if (consentEvidence != null && !NzUemaConsentVerifier.relevanceEstablished(consentEvidence)) {
                            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.CONSENT_RELEVANCE_NOT_ESTABLISHED, "prospect $prospectId consent evidence lacks recorded message relevance for $recipient - send denied (s4(3) element D not established)")
                        }
                        if (consentEvidence != null) {
                            // The current inputs are built from the evidence itself, with only the
                            // recipient address taken from this call. Revalidation therefore
                            // catches a changed address or expired evidence, but not a change in
                            // the message purpose.
                            val current = NzUemaConsentVerifier.CurrentMessageInputs(
                                recipientAddress = recipient,
                                recipientRole = consentEvidence.recipientRole,
                                proposedMessagePurpose = consentEvidence.proposedMessagePurpose,
                                messageRelevanceToRole = consentEvidence.messageRelevanceToRole)
                            val reval = NzUemaConsentVerifier.revalidate(consentEvidence, current)
                            if (reval.outcome != NzUemaConsentVerifier.RevalidationOutcome.VALID) {
                                // Any outcome other than VALID is recorded as
                                // CONSENT_BASIS_EXPIRED, whatever the underlying cause.
                                return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.CONSENT_BASIS_EXPIRED, "prospect $prospectId consent evidence ${reval.outcome.name}: ${reval.reason}")
                            }
                        }
                    }
                ProspectConsentStatus.NOT_PROVEN ->
                    return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.NO_CONSENT_BASIS_PROVEN, "prospect $prospectId has NOT_PROVEN s4 consent basis for $recipient - send denied (onus of proof not met)")
                ProspectConsentStatus.UNKNOWN ->
                    return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.NO_CONSENT_BASIS_PROVEN, "prospect $prospectId has UNKNOWN s4 consent basis for $recipient - send denied (fail closed)")
            }
        }

        if (jurisdiction.isBlank()) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.UNKNOWN_JURISDICTION, "recipient jurisdiction unknown")
        if (jurisdiction !in ident.jurisdictions) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.WRONG_JURISDICTION, "jurisdiction $jurisdiction not enabled for this identity")
        if (unsubscribe.isUnsubscribed(recipient)) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.UNSUBSCRIBED_RECIPIENT, "recipient has unsubscribed")
        if (dnc.isBlocked(recipient)) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.DNC_RECIPIENT, "recipient is on the do-not-contact registry")
        /**
         * Subject and body are validated together as one newline-joined text, so a claim split
         * across them is still seen.
         */
        val claimsResult = claims.validate("$subject\n$bodyText")
        if (!claimsResult.allowed) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.UNSUPPORTED_CLAIM, "claims violations: ${claimsResult.violations.joinToString(",")}")
        if (missionCellId != null) {
            // Only the first 200 characters of the body are passed to the fidelity check.
            val drift = fidelity.check(purpose, subject, bodyText.take(200))
            if (drift != null) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.UNAUTHORISED_MISSION_CELL, "mission drift: $drift")
        }

        // Operator effective-authority gate (fail-closed, send-time). When
        // wired, every NON-self-test send to a prospect requires an active
        // COMMERCIAL_PROSPECT_CONTACT grant. The deny path returns
        // GATE_DENIED before any AUTHORISED row is inserted or the provider
        // is invoked.
        if (operatorAuthorityProvider != null && !isChannelProofSelfTest && prospectId != null) {
            // The provider is invoked on each send, so a grant revoked between calls takes effect
            // on the next send. A null posture is treated as not granted.
            val posture = operatorAuthorityProvider.invoke()
            val denial = posture?.denial
            val granted = posture != null &&
                posture.granted(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
            if (!granted) {
                // The reason is chosen in a fixed order: an explicit denial first, then any active
                // temporary restrictions, then the absence of any authority state.
                val reason =
                    if (denial != null)
                        "operator authority denied: ${denial.reason} " +
                            "(${denial.issuedBy.name}/${denial.precedence.name})"
                    else if (posture != null && posture.activeTemporaryRestrictionIds.isNotEmpty())
                        "operator company-contact authority not granted - active temporary " +
                            "restriction(s): ${posture.activeTemporaryRestrictionIds.joinToString(",")}"
                    else
                        "operator company-contact authority not granted - no active EffectiveAuthorityState"
                return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText,
                    purpose, executiveId, prospectId, missionCellId, jurisdiction,
                    recipientSource, campaignId, experimentId, variantId, legalGateOpen,
                    consentBasis, ChannelSecurityEvent.OPERATOR_AUTHORITY_NOT_GRANTED, reason)
            }
        }

        /**
         * The executive check runs after the authority gate, so an unauthorised executive sending
         * to an ungranted prospect is reported as OPERATOR_AUTHORITY_NOT_GRANTED.
         */
        if (executiveId !in authorisedExecutives) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.UNAUTHORISED_EXECUTIVE, "executive $executiveId has no outbound authority")

        // ── Rate limits (configurable ChannelRateLimits) ──
        val dayStamp = Clock.System.now().toString().substring(0, 10)
        /**
         * The day key is the first ten characters of the ISO-8601 UTC instant, e.g.
         * "2024-03-09T23:59:59Z" gives "2024-03-09", so the per-identity count resets at UTC
         * midnight, not local midnight.
         */
        if (repo.countOutboundToday(ctx.tenantId, ident.identityId, dayStamp) >= rateLimits.perIdentityDailyLimit) {
            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.EXCEEDED_DAILY_LIMIT, "per-identity daily limit ${rateLimits.perIdentityDailyLimit} reached")
        }
        // The per-prospect limit applies to a non-null prospect that is not
        // OPERATOR_CONTROLLED.
        if (prospectId != null &&
            prospectIndependence != IndependenceClassification.OPERATOR_CONTROLLED &&
            repo.countOutboundForProspect(ctx.tenantId, prospectId) >= rateLimits.perProspectLimit) {
            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.EXCEEDED_PROSPECT_LIMIT, "per-prospect limit ${rateLimits.perProspectLimit} reached")
        }
        if (missionCellId != null && repo.countOutboundForCell(missionCellId) >= rateLimits.perCellMessageLimit) {
            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.EXCEEDED_CELL_LIMIT, "per-cell limit ${rateLimits.perCellMessageLimit} reached")
        }
        /**
         * Only SENT, DELIVERED and REPLIED rows count toward the portfolio limit; AUTHORISED,
         * FAILED and GATE_DENIED rows do not. Every outbound row for the tenant is loaded, so this
         * check costs one full tenant read per send.
         */
        val totalSent = repo.loadOutboundAll(ctx.tenantId).count { it.status == OutboundStatus.SENT || it.status == OutboundStatus.DELIVERED || it.status == OutboundStatus.REPLIED }
        if (totalSent >= rateLimits.totalPortfolioLimit) {
            return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.EXCEEDED_PORTFOLIO_LIMIT, "P44D portfolio limit ${rateLimits.totalPortfolioLimit} reached")
        }

        // ── Provider gate ──
        if (!provider.healthCheck()) return submitDeny(actionId, recipient, ctx, identityRef, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, legalGateOpen, consentBasis, ChannelSecurityEvent.NO_PROVIDER, "no healthy commercial messaging provider")

        // ── AUTHORISED: persist, then send ──
        val authorised = baseAction(actionId, ctx, ident, recipient, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, OutboundStatus.AUTHORISED, legalGateOpen, claimsOk = true, consentBasis = consentBasis)
        /**
         * Any exception from the insert is treated as a duplicate send and the provider is never
         * called; the AUTHORISED row must exist before sending so a send cannot happen without a
         * persisted record.
         */
        try { repo.insertOutbound(authorised) } catch (e: Exception) {
            repo.insertSecurityEvent(ChannelSecurityEvent.DUPLICATE_SEND, actionId, """{"recipient":"${recipient.substringBefore('@')}"}""")
            // The returned action is marked GATE_DENIED in memory only; the stored row, if any, is
            // left as it was.
            return GatewayResult(authorised.copy(status = OutboundStatus.GATE_DENIED), sent = false, denial = ChannelSecurityEvent.DUPLICATE_SEND, denialReason = "duplicate send suppressed")
        }

        val result = provider.sendMessage(ctx, authorised, subject, bodyText, bodyHtml)
        return when (result) {
            is ProviderSendResult.Sent -> {
                repo.updateOutboundStatus(actionId, OutboundStatus.SENT, providerMessageId = result.providerMessageId, threadId = result.threadId)
                // Persist the NZ UEMA s4(1)(a) onus bundle only for a
                // proven-consent send to a prospect. Failure here must NOT
                // mark a sent message failed.
                if (prospectId != null && consentEvidence != null && consentBasis.isProven()) {
                    // The onus bundle is written only after the SENT status update, and any
                    // failure is swallowed, so a message that went out is never reported as failed
                    // because of evidence persistence.
                    runCatching { repo.insertConsentOnusBundle(buildOnusBundle(actionId, consentEvidence, subject, bodyText, identityRef.emailAddress ?: ident.emailAddress ?: "unknown")) }
                }
                // The row is reloaded so the result carries the provider message id and thread id
                // written by the status update just above.
                GatewayResult(repo.loadOutbound(actionId)!!, sent = true)
            }
            is ProviderSendResult.Failed -> { repo.updateOutboundStatus(actionId, OutboundStatus.FAILED); GatewayResult(repo.loadOutbound(actionId)!!, sent = false, denialReason = result.reason) }
        }
    }

    private fun baseAction(actionId: String, ctx: TenantContext, ident: CommercialIdentity, recipient: String, subject: String, bodyText: String, purpose: String, executiveId: String, prospectId: String?, missionCellId: String?, jurisdiction: String, recipientSource: String, campaignId: String?, experimentId: String?, variantId: String?, status: OutboundStatus, legalOk: Boolean, claimsOk: Boolean, consentBasis: ProspectConsentStatus = ProspectConsentStatus.UNKNOWN): OutboundCommercialAction {
        // consentBasisStatus is "PASS_CONSENT_<basis>" when the legal gate is open and consent is
        // proven, "PASS_FRAMEWORK_CONSENT_<basis>" when only the gate is open, and "CLOSED"
        // otherwise. The idempotency key is a fresh UUID on every call, so it never matches an
        // earlier attempt.
        return OutboundCommercialAction(actionId = actionId, tenantId = ctx.tenantId, companyId = ident.companyId, missionCellId = missionCellId, prospectId = prospectId, executiveId = executiveId, commercialIdentityId = ident.identityId, recipientAddress = recipient, recipientSources = recipientSource, jurisdiction = jurisdiction, subject = subject, bodyHash = sha256(bodyText), claimsPackVersion = "v1", messagePurpose = purpose, campaignId = campaignId, experimentId = experimentId, variantId = variantId, consentBasisStatus = if (legalOk && consentBasis.isProven()) "PASS_CONSENT_${consentBasis.name}" else if (legalOk) "PASS_FRAMEWORK_CONSENT_${consentBasis.name}" else "CLOSED", claimsGuardResult = if (claimsOk) "PASS" else "FAIL", sendingDomainStatus = "CLEAR", customerOutcomeImpactStatus = "PASS", executiveAuthorityStatus = if (executiveId in authorisedExecutives) "ALLOW" else "DENY", status = status, createdAt = Clock.System.now(), idempotencyKey = UUID.randomUUID().toString())
    }

    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Produces 64 lowercase hex characters, two per digest byte. The string is encoded with
        // the platform default charset.
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // Escapes backslashes and double quotes for embedding in a JSON string.
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Every denial path goes through here: the security event is written first, then a GATE_DENIED
     * row is attempted, so the event survives even when the row insert fails.
     */
    private fun submitDeny(actionId: String, recipient: String, ctx: TenantContext, identityRef: CommercialIdentity, subject: String, bodyText: String, purpose: String, executiveId: String, prospectId: String?, missionCellId: String?, jurisdiction: String, recipientSource: String, campaignId: String?, experimentId: String?, variantId: String?, legalGateOpen: Boolean, consentBasis: ProspectConsentStatus, event: ChannelSecurityEvent, reason: String): GatewayResult {
        repo.insertSecurityEvent(event, actionId, """{"reason":"${esc(reason)}","recipient":"${recipient.substringBefore('@')}"}""")
        // The denied row is built from the caller's identityRef, not the loaded identity, because
        // the identity may be unknown when the deny happens.
        val denied = baseAction(actionId, ctx, identityRef, recipient, subject, bodyText, purpose, executiveId, prospectId, missionCellId, jurisdiction, recipientSource, campaignId, experimentId, variantId, OutboundStatus.GATE_DENIED, legalGateOpen, claimsOk = false, consentBasis = consentBasis)
        // An insert failure is ignored; the security event is already recorded.
        runCatching { repo.insertOutbound(denied) }
        return GatewayResult(denied, sent = false, denial = event, denialReason = reason)
    }

    /**
     * Build the s4(1)(a) onus "bundle": the evidence ref, where the consent
     * basis came from, the message that was sent and the unsubscribe
     * mechanism. It records the onus bundle only; it is NOT a consent
     * judgement. The caller persists it and fails soft.
     */
    private fun buildOnusBundle(
        outboundActionId: String,
        evidence: ProspectConsentEvidence,
        subject: String,
        bodyText: String,
        senderIdentity: String
    ): ConsentOnusBundle {
        val basis = when (evidence.consentType) {
            NzUemaConsentBasis.EXPRESS -> "NZ UEMA 2007 s4 (express consent)"
            NzUemaConsentBasis.INFERRED -> "NZ UEMA 2007 s4 (inferred consent)"
            NzUemaConsentBasis.DEEMED -> "NZ UEMA 2007 s4(3) deemed consent (A-D all established)"
            else -> "no proven consent basis"
        }
        return ConsentOnusBundle(
            bundleId = UUID.randomUUID().toString(),
            evidenceId = evidence.evidenceId,
            outboundActionId = outboundActionId,
            recipientAddress = evidence.recipientAddress,
            basisType = evidence.consentType,
            publishedAddress = evidence.recipientAddress,
            // Consent source; falls back to the recipient's own act.
            deemedConsentSource = evidence.publicationSource
                ?: "recipient affirmative act",
            // s4(3)(B) structured publication record: URL + captured-at +
            // address-visible + content-hash.
            publicationProvenance = buildString {
                // Missing fields are written as "n/a" so every key is always present in the
                // record.
                append("url=").append(evidence.publicationUrl ?: "n/a"); append("; ")
                append("capturedAt=").append(evidence.publicationCapturedAt ?: "n/a"); append("; ")
                append("addressVisible=").append(evidence.addressVisibleInSource); append("; ")
                append("contentHash=").append(evidence.publicationContentHash ?: "n/a")
            },
            // s4(3)(C) role capture (role + business/official capacity +
            // source context).
            rolePublicationEvidence = buildString {
                append("role=").append(evidence.recipientRole ?: "n/a"); append("; ")
                append("businessOrOfficialCapacity=")
                    .append(evidence.businessOrOfficialCapacity); append("; ")
                append("context=").append(evidence.publicationContext ?: "n/a")
            },
            // Negative search-scope reference: whether a no-unsolicited-
            // messages statement was found and where it was searched for.
            negativeSearchScopeRef = buildString {
                append("noUnsolicitedStatementFound=").append(evidence.noUnsolicitedMessageStatementFound); append("; ")
                append("searchScope=").append(evidence.noUnsolicitedStatementSearchScope ?: "n/a")
            },
            // s4(3)(D): proposed-message purpose and its relevance to the
            // recipient's role.
            relevanceExclusionEvidence = buildString {
                append("purpose=").append(evidence.proposedMessagePurpose ?: "n/a"); append("; ")
                append("relevance=").append(evidence.messageRelevanceToRole ?: "n/a"); append("; ")
                append("reason=").append(evidence.relevanceReason ?: "n/a")
            },
            consentBasisRecorded = basis,
            receivedAt = Clock.System.now(),
            messageSummary = "subject=${subject.take(80)}; bodyHash=${sha256(bodyText).take(12)}",
            senderIdentity = senderIdentity,
            unsubscribeStatus = "footer unsubscribe link via unsubscribe_token table; honours UEMA s9(4)",
            legalSourceReferences = evidence.legalSourceReferences,
            auditCorrelationRef = UUID.randomUUID().toString()
        )
    }
}
