/*
 * Keeps a registry of prospect companies and moves each one through a fixed sales pipeline. It
 * checks and stores new prospects, applies stage changes that the legality map allows, and works
 * out outreach eligibility and consent-based contactability. Every write goes to the acquisition
 * repository, and most operations also add an audit row through the commercial repository.
 * recordOutreachSent builds on transition and then saves a second time. markDoNotContact ignores
 * the legality map, so it can be applied from any stage. scoreConsentContactability reads the
 * consent path that classifyExpressConsentPath stores, so the order of those two calls changes its
 * result.
 */
package app.host.acquisition

import app.host.engineering.EngineeringTaskService
import app.host.persistence.AcquisitionRepository
import app.host.persistence.CommercialRepository
import app.shared.domain.ConsentEvidenceStrength
import app.shared.domain.ExpressConsentAcquisitionPath
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import app.shared.domain.IndependenceClassification
import app.shared.domain.LawfulContactability
import app.shared.domain.OutreachEligibility
import app.shared.domain.OutreachStatus
import app.shared.domain.PipelineStage
import app.shared.domain.PipelineTransition
import app.shared.domain.Prospect
import app.shared.domain.ProspectConsentStatus
import app.shared.domain.QualificationStatus

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The only state held here is the two repositories and the fixed stage map. Each operation loads a
 * prospect, changes a copied value and saves it again.
 */
class ProspectRegistryService(
    private val repo: AcquisitionRepository,
    private val commercialRepo: CommercialRepository,
) {
    /**
     * Pipeline state machine: the only stage moves that may be persisted.
     */
    private val legal: Map<PipelineStage, Set<PipelineStage>> = mapOf(
        PipelineStage.DISCOVERED to setOf(PipelineStage.RESEARCHED, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.RESEARCHED to setOf(PipelineStage.ICP_MATCH, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.ICP_MATCH to setOf(PipelineStage.QUALIFIED_FOR_OUTREACH, PipelineStage.DISQUALIFIED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.QUALIFIED_FOR_OUTREACH to setOf(PipelineStage.OUTREACH_READY, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.OUTREACH_READY to setOf(PipelineStage.CONTACTED, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.CONTACTED to setOf(PipelineStage.RESPONDED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.RESPONDED to setOf(PipelineStage.ENGAGED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.ENGAGED to setOf(PipelineStage.DISCOVERY, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.DISCOVERY to setOf(PipelineStage.COMMERCIAL_FIT, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.COMMERCIAL_FIT to setOf(PipelineStage.DESIGN_PARTNER_PROPOSED, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.DESIGN_PARTNER_PROPOSED to setOf(PipelineStage.TERMS_DISCUSSION, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.TERMS_DISCUSSION to setOf(PipelineStage.AGREED_IN_PRINCIPLE, PipelineStage.LOST, PipelineStage.DO_NOT_CONTACT),
        PipelineStage.AGREED_IN_PRINCIPLE to setOf(PipelineStage.READY_FOR_P44, PipelineStage.LOST),
        PipelineStage.READY_FOR_P44 to emptySet(),
        PipelineStage.DISQUALIFIED to emptySet(),
        PipelineStage.LOST to emptySet(),
        PipelineStage.DO_NOT_CONTACT to emptySet(),
    )

    /**
     * Defaults: icpScore and confidence are 0, and a fresh UUID trace id is shared by the new
     * prospect and its first transition row.
     */
    fun registerProspect(
        companyName: String,
        domain: String,
        country: String,
        industry: String,
        factClassification: FactClassification,
        sourceReferences: List<String>,
        sourceDate: String,
        independence: IndependenceClassification,
        sizeEstimate: String? = null,
        publicSignal: String? = null,
        financePainHypothesis: String? = null,
        decisionMakerRole: String? = null,
        decisionMakerPublicContactSource: String? = null,
        icpScore: Int = 0,
        confidence: Int = 0,
        actor: String = "rhys",
        traceId: String = newId(),
    ): Prospect {
        // isNotBlank ignores surrounding whitespace, so a name of only spaces is rejected even
        // though trimming happens later.
        require(companyName.isNotBlank()) { "company name required" }
        // Every check and the stored value use the trimmed, lowercased domain, so "  Example.COM "
        // is both matched and saved as "example.com".
        val normalizedDomain = domain.trim().lowercase()
        require(normalizedDomain.isNotBlank()) { "a prospect requires a public domain" }
        require(country.isNotBlank()) { "country required" }
        require(industry.isNotBlank()) { "industry required" }
        require(sourceDate.isNotBlank()) { "sourceDate required" }
        require(actor.isNotBlank()) { "actor required" }
        // Only real external organisations are prospects.
        require(independence != IndependenceClassification.SYNTHETIC) {
            "synthetic entities are not prospects"
        }
        // Each source is trimmed before it is checked. An empty list fails, and so does a list
        // with any whitespace-only entry, so ["a", "  "] is rejected.
        val cleanedSources = sourceReferences.map { it.trim() }
        require(cleanedSources.isNotEmpty() && cleanedSources.all { it.isNotBlank() }) {
            "a prospect requires at least one non-blank lawful public source reference"
        }
        // Fabricated CRM-looking leads are refused before anything is persisted.
        require(
            cleanedSources.none { hasSyntheticLeadMarker(it) }
                && !hasSyntheticLeadMarker(companyName)
                && !hasSyntheticLeadMarker(normalizedDomain)
        ) { "synthetic or fabricated CRM lead sources are prohibited" }
        // Duplicates are looked for in two ways: a direct lookup by the normalized domain, then a
        // scan of every stored prospect comparing trimmed domains without regard to case. The scan
        // also catches rows whose stored domain was never normalized, and it loads the whole
        // registry.
        if (repo.loadProspectByDomain(normalizedDomain) != null
            || repo.loadProspects().any { it.domain.trim().equals(normalizedDomain, ignoreCase = true) }
        ) {
            // The duplicate is refused before any row, transition or audit is written.
            throw DuplicateProspectException("domain $normalizedDomain is already registered")
        }
        val now = Clock.System.now()
        // A new prospect always starts at DISCOVERED, with CURRENT freshness, NOT_EVALUATED
        // eligibility, NOT_READY outreach and NOT_QUALIFIED status. Required text is trimmed, but
        // the optional fields are stored as passed. createdAt and updatedAt share one instant.
        val prospect = Prospect(
            prospectId = newId(),
            companyName = companyName.trim(),
            domain = normalizedDomain,
            country = country.trim(),
            industry = industry.trim(),
            sizeEstimate = sizeEstimate,
            publicSignal = publicSignal,
            financePainHypothesis = financePainHypothesis,
            decisionMakerRole = decisionMakerRole,
            decisionMakerPublicContactSource = decisionMakerPublicContactSource,
            icpScore = icpScore,
            confidence = confidence,
            independence = independence,
            factClassification = factClassification,
            sourceReferences = cleanedSources,
            sourceDate = sourceDate.trim(),
            factFreshness = FactFreshness.CURRENT,
            outreachEligibility = OutreachEligibility.NOT_EVALUATED,
            outreachStatus = OutreachStatus.NOT_READY,
            stage = PipelineStage.DISCOVERED,
            qualificationStatus = QualificationStatus.NOT_QUALIFIED,
            createdAt = now,
            updatedAt = now,
            traceId = traceId,
        )
        // The prospect row, its transition row and the audit row are written as three separate
        // calls in this order.
        repo.upsertProspect(prospect)
        // fromStage is null only for this initial entry. Every later transition records the stage
        // it left.
        repo.insertTransition(
            PipelineTransition(
                transitionId = newId(),
                prospectId = prospect.prospectId,
                fromStage = null,
                toStage = PipelineStage.DISCOVERED,
                reason = "registered",
                actor = actor.trim(),
                evidenceRefs = null,
                timestamp = now,
                traceId = traceId,
            ),
        )
        // The domain is escaped because it is placed inside a hand-built JSON string.
        audit(prospect.prospectId, "PROSPECT_REGISTERED", """{"domain":"${esc(normalizedDomain)}"}""")
        return prospect
    }

    /**
     * Record a pipeline transition. Every stage change carries an
     * actor and a reason, is legality-checked, and is audit-recorded.
     * Entering READY_FOR_P44 hard-refuses unless the prospect is
     * genuinely independent, qualified, and has evidence.
     */
    fun transition(
        prospectId: String,
        to: PipelineStage,
        reason: String,
        actor: String,
        evidenceRef: String? = null,
        traceId: String = newId(),
    ): Prospect {
        // Reason and actor are checked before the lookup, so blank values fail even for an unknown
        // prospect id.
        require(reason.isNotBlank()) { "pipeline transitions require a non-blank reason" }
        require(actor.isNotBlank()) { "pipeline transitions require an identified actor" }
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        val from = current.stage
        // A move to the current stage is a no-op. It returns the stored prospect without writing a
        // transition or an audit row, and without running the READY_FOR_P44 checks.
        if (from == to) return current
        // DO_NOT_CONTACT maps to an empty set, so the legality check below would also refuse it.
        // This earlier check gives the terminal-state message instead.
        if (from == PipelineStage.DO_NOT_CONTACT) {
            throw PipelineException("prospect $prospectId is DO_NOT_CONTACT; terminal")
        }
        // A stage missing from the map gives null, which the != true comparison treats as illegal.
        // For example, DISCOVERED to ICP_MATCH is refused because it skips RESEARCHED.
        if (legal[from]?.contains(to) != true) {
            throw PipelineException("illegal transition $from -> $to")
        }
        // These checks run only after the legality check, so they apply only to a move from
        // AGREED_IN_PRINCIPLE.
        if (to == PipelineStage.READY_FOR_P44) {
            require(current.independence == IndependenceClassification.INDEPENDENT_EXTERNAL) {
                "READY_FOR_P44 requires a genuinely independent external organisation"
            }
            require(
                current.qualificationStatus == QualificationStatus.QUALIFIED ||
                    current.qualificationStatus == QualificationStatus.QUALIFIED_WITH_CONSTRAINTS,
            ) { "READY_FOR_P44 requires passed qualification" }
            // A null, empty or whitespace-only evidence reference all fail here.
            require(!evidenceRef.isNullOrBlank()) {
                "READY_FOR_P44 requires durable handoff evidence"
            }
        }
        val now = Clock.System.now()
        // Moving to DO_NOT_CONTACT also sets the blocked eligibility and stopped outreach, the
        // same row state that markDoNotContact writes. Every other move changes only the stage and
        // updatedAt.
        val updated = if (to == PipelineStage.DO_NOT_CONTACT) {
            current.copy(
                stage = PipelineStage.DO_NOT_CONTACT,
                outreachEligibility = OutreachEligibility.BLOCKED_DO_NOT_CONTACT,
                outreachStatus = OutreachStatus.STOPPED,
                updatedAt = now,
            )
        } else current.copy(stage = to, updatedAt = now)
        // The updated prospect is saved before its transition row, and the audit comes last.
        repo.upsertProspect(updated)
        repo.insertTransition(
            PipelineTransition(
                transitionId = newId(),
                prospectId = prospectId,
                fromStage = from,
                toStage = to,
                reason = reason.trim(),
                actor = actor.trim(),
                evidenceRefs = evidenceRef,
                timestamp = now,
                traceId = traceId,
            ),
        )
        // The stage values go into the payload without esc. This only holds valid JSON while the
        // stage names contain no quotes or backslashes.
        audit(prospectId, "PIPELINE_TRANSITION", """{"from":"$from","to":"$to"}""")
        return updated
    }

    /**
     * Record that outreach was sent: moves the prospect to CONTACTED with the
     * outreach id as evidence, then stamps the outreach status and send time.
     */
    fun recordOutreachSent(
        prospectId: String,
        outreachId: String,
        sentAt: Instant,
        actor: String = "rhys",
        traceId: String = newId(),
    ): Prospect {
        // Because this goes through transition, only a prospect at OUTREACH_READY can reach
        // CONTACTED. If it is already CONTACTED, transition returns without a new transition row,
        // but the status and send time below are still written.
        val prospect = transition(
            prospectId = prospectId,
            to = PipelineStage.CONTACTED,
            reason = "outreach sent",
            actor = actor,
            evidenceRef = outreachId,
            traceId = traceId,
        )
        // updatedAt takes the caller's sentAt rather than the clock, so it can differ from the
        // timestamp on the transition row.
        val paced = prospect.copy(
            outreachStatus = OutreachStatus.SENT,
            lastOutreachAt = sentAt,
            updatedAt = sentAt,
        )
        // This is a second save after the one inside transition, and it carries the SENT status
        // and send time.
        repo.upsertProspect(paced)
        return paced
    }

    /**
     * Works from any stage, including LOST, DISQUALIFIED or READY_FOR_P44, because it never
     * consults the legality map. It returns nothing, unlike the other mutators.
     */
    fun markDoNotContact(prospectId: String, reason: String, actor: String) {
        require(reason.isNotBlank()) { "do-not-contact requires a non-blank reason" }
        require(actor.isNotBlank()) { "do-not-contact requires an identified actor" }
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // A prospect that is already fully blocked returns with no writes and no audit, so
        // repeated calls do nothing.
        if (
            current.stage == PipelineStage.DO_NOT_CONTACT &&
            current.outreachEligibility == OutreachEligibility.BLOCKED_DO_NOT_CONTACT &&
            current.outreachStatus == OutreachStatus.STOPPED
        ) return
        val now = Clock.System.now()
        val updated = current.copy(
            stage = PipelineStage.DO_NOT_CONTACT,
            outreachEligibility = OutreachEligibility.BLOCKED_DO_NOT_CONTACT,
            outreachStatus = OutreachStatus.STOPPED,
            updatedAt = now,
        )
        repo.upsertProspect(updated)
        // If the stage was already DO_NOT_CONTACT but a flag differed, the row is corrected
        // without a transition row, since the stage did not change. The audit row is still
        // written.
        if (current.stage != PipelineStage.DO_NOT_CONTACT) {
            // This transition row gets its own fresh trace id, because this method takes no trace
            // id parameter.
            repo.insertTransition(
                PipelineTransition(
                    transitionId = newId(),
                    prospectId = prospectId,
                    fromStage = current.stage,
                    toStage = PipelineStage.DO_NOT_CONTACT,
                    reason = reason.trim(),
                    actor = actor.trim(),
                    evidenceRefs = null,
                    timestamp = now,
                    traceId = newId(),
                ),
            )
        }
        audit(
            prospectId,
            "PROSPECT_DO_NOT_CONTACT",
            """{"reason":"${esc(reason.trim())}","actor":"${esc(actor.trim())}"}""",
        )
    }

    /**
     * Re-evaluate whether a prospect may be contacted. Do-not-contact always
     * wins, then explicit compliance confirmation, independence, and a
     * pipeline stage at or beyond QUALIFIED_FOR_OUTREACH (but not
     * DISQUALIFIED or LOST).
     */
    fun evaluateOutreachEligibility(prospectId: String, complianceChecked: Boolean): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // The first matching branch decides the result. A blocked prospect reports
        // BLOCKED_DO_NOT_CONTACT even when complianceChecked is false, and a missing compliance
        // check outranks every independence or stage reason.
        val eligibility = when {
            // Any one of the three do-not-contact markers is enough. For example, STOPPED outreach
            // alone blocks a prospect whose stage is ENGAGED.
            current.stage == PipelineStage.DO_NOT_CONTACT ||
                current.outreachEligibility == OutreachEligibility.BLOCKED_DO_NOT_CONTACT ||
                current.outreachStatus == OutreachStatus.STOPPED -> OutreachEligibility.BLOCKED_DO_NOT_CONTACT
            !complianceChecked -> OutreachEligibility.BLOCKED_COMPLIANCE
            // Rows that are not independent external organisations never become eligible.
            current.independence != IndependenceClassification.INDEPENDENT_EXTERNAL ->
                OutreachEligibility.INELIGIBLE
            // DISQUALIFIED and LOST are excluded by name, wherever they are declared in the enum.
            current.stage == PipelineStage.DISQUALIFIED || current.stage == PipelineStage.LOST ->
                OutreachEligibility.INELIGIBLE
            // This relies on PipelineStage declaring the earlier stages before
            // QUALIFIED_FOR_OUTREACH in enum order.
            current.stage.ordinal < PipelineStage.QUALIFIED_FOR_OUTREACH.ordinal ->
                OutreachEligibility.INELIGIBLE
            else -> OutreachEligibility.ELIGIBLE
        }
        // The prospect is saved even if its eligibility did not change. No audit row is written
        // here.
        val updated = current.copy(outreachEligibility = eligibility, updatedAt = Clock.System.now())
        repo.upsertProspect(updated)
        return updated
    }

    /**
     * Capture the lawful path we can later use to ask for express consent.
     * Phone is a REQUEST-FOR-CONSENT channel only; it never manufactures
     * proof of prior permission.
     */
    fun classifyExpressConsentPath(prospectId: String): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // AVAILABLE_OTHER_LAWFUL_CHANNEL is never produced here. A non-independent prospect gets
        // NOT_AVAILABLE even if it has a public contact source.
        val path = when {
            current.independence != IndependenceClassification.INDEPENDENT_EXTERNAL ->
                ExpressConsentAcquisitionPath.NOT_AVAILABLE
            !current.decisionMakerPublicContactSource.isNullOrBlank() ->
                ExpressConsentAcquisitionPath.AVAILABLE_PHONE_REQUEST_CONSENT
            else -> ExpressConsentAcquisitionPath.NOT_AVAILABLE
        }
        val updated = current.copy(
            expressConsentAcquisitionPath = path,
            updatedAt = Clock.System.now(),
        )
        repo.upsertProspect(updated)
        // Unlike the other payloads, this one is the plain enum name.
        audit(prospectId, "express_consent_path_classified", path.name)
        return updated
    }

    /**
     * Separate what the prospect has PROVEN from how we may lawfully contact
     * them next. NOT_PROVEN is a real outcome and stops ordinary contact.
     */
    fun scoreConsentContactability(
        prospectId: String,
        latestConsentStatus: ProspectConsentStatus,
    ): Prospect {
        val current = repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)
        // Each proven status maps to the strength of the same name, while UNKNOWN maps to NONE.
        val strength = when (latestConsentStatus) {
            ProspectConsentStatus.PROVEN_EXPRESS -> ConsentEvidenceStrength.PROVEN_EXPRESS
            ProspectConsentStatus.PROVEN_INFERRED -> ConsentEvidenceStrength.PROVEN_INFERRED
            ProspectConsentStatus.PROVEN_DEEMED -> ConsentEvidenceStrength.PROVEN_DEEMED
            ProspectConsentStatus.NOT_PROVEN -> ConsentEvidenceStrength.NOT_PROVEN
            ProspectConsentStatus.UNKNOWN -> ConsentEvidenceStrength.NONE
        }
        // Any proven strength is contactable now. For NOT_PROVEN or NONE the stored path decides:
        // a phone or other lawful path gives CONTACTABLE_AFTER_CONSENT_REQUEST, and a null or
        // NOT_AVAILABLE path gives NOT_CONTACTABLE. Stage and independence are not checked here.
        val contactability = when (strength) {
            ConsentEvidenceStrength.PROVEN_EXPRESS,
            ConsentEvidenceStrength.PROVEN_INFERRED,
            ConsentEvidenceStrength.PROVEN_DEEMED -> LawfulContactability.CONTACTABLE_NOW
            ConsentEvidenceStrength.NOT_PROVEN,
            ConsentEvidenceStrength.NONE -> when (current.expressConsentAcquisitionPath) {
                ExpressConsentAcquisitionPath.AVAILABLE_PHONE_REQUEST_CONSENT,
                ExpressConsentAcquisitionPath.AVAILABLE_OTHER_LAWFUL_CHANNEL ->
                    LawfulContactability.CONTACTABLE_AFTER_CONSENT_REQUEST
                else -> LawfulContactability.NOT_CONTACTABLE
            }
        }
        val updated = current.copy(
            consentEvidenceStrength = strength,
            lawfulContactability = contactability,
            updatedAt = Clock.System.now(),
        )
        repo.upsertProspect(updated)
        // The payload has the form "STRENGTH/CONTACTABILITY", for example
        // "NOT_PROVEN/NOT_CONTACTABLE".
        audit(
            prospectId,
            "consent_contactability_scored",
            "${strength.name}/${contactability.name}",
        )
        return updated
    }

    /**
     * Unlike the repository lookup, this throws UnknownProspect instead of returning null.
     */
    fun prospect(prospectId: String): Prospect =
        repo.loadProspect(prospectId) ?: throw UnknownProspect(prospectId)

    /**
     * The filter is passed by its enum name. A null filter is handed to the repository as null.
     */
    fun prospects(stage: PipelineStage? = null): List<Prospect> = repo.loadProspects(stage?.name)

    fun transitions(prospectId: String): List<PipelineTransition> = repo.loadTransitions(prospectId)

    /**
     * The payload is inserted as given, so callers must escape any free text they include. The
     * entity type is always "prospect".
     */
    private fun audit(prospectId: String, eventType: String, payload: String) {
        // The prospect pipeline is the company's own acquisition work, audited under its HQ tenant.
        commercialRepo.insertCommercialAudit(
            tenantId = EngineeringTaskService.COLTER_HQ,
            eventType = eventType,
            entityType = "prospect",
            entityId = prospectId,
            payloadJson = payload,
        )
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again. For example, a"b\ becomes a\"b\\.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Matching ignores case and surrounding whitespace. "  Sample: Acme" becomes "sample: acme",
     * which starts with "sample:". A token matches anywhere, so "acme-crm-seed-list" is caught by
     * "crm-seed".
     */
    private fun hasSyntheticLeadMarker(value: String): Boolean {
        val normalized = value.trim().lowercase()
        return SYNTHETIC_LEAD_PREFIXES.any { normalized.startsWith(it) } ||
            SYNTHETIC_LEAD_TOKENS.any { normalized.contains(it) }
    }

    /**
     * Also used as the default trace id in the public methods, so each call that omits one gets a
     * new random UUID.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        // A prefix counts only at the start of the normalized value, after trimming and
        // lowercasing.
        private val SYNTHETIC_LEAD_PREFIXES = listOf(
            "synthetic:",
            "fabricated:",
            "mock:",
            "sample:",
            "seed:",
            "placeholder:",
        )

        // A token counts anywhere inside the normalized value.
        private val SYNTHETIC_LEAD_TOKENS = listOf(
            "synthetic-crm",
            "crm-seed",
            "fabricated-lead",
            "mock-crm",
        )
    }
}
