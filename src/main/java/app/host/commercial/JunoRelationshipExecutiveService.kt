/*
 * Keeps JUNO's records as JSON documents in six tenant tables. Each operation checks the tenant
 * id, loads one data mode with load, works on the lists in memory and writes changes through save,
 * which updates by id and tenant or else inserts. recordInteraction upserts the person,
 * organisation and relationship, classifies the text with keyword rules, stores the interaction
 * with any signal and any RHYS or ARIA handoff, then reloads and recomputes the relationship. The
 * writing methods are @Synchronized on the instance, so their load-modify-save steps do not
 * interleave within it. workspace, consult and invokeTool append a run record, and each public
 * write appends a hashed audit event.
 */
package app.host.commercial

import app.host.executive.JunoManifest
import app.host.executive.JunoOperatingContract
import app.host.persistence.Database
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * JUNO's relationship-intelligence engine: people, organisations, relationships and interactions per
 * tenant, deterministic classification, signals, handoffs to RHYS/ARIA, consultations and bounded tools.
 * LIVE and SANDBOX (stored as SYNTHETIC_TEST) records never mix. External responses stay DISABLED:
 * every draft waits for founder review.
 */
class JunoRelationshipExecutiveService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
) {
    // Stored JSON with keys the DTOs lack still decodes, and encodeDefaults writes every field, so
    // saved documents carry default values too.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // invokeTool uses its boundedTools as the allowlist of tool names, and the chat prompt quotes
    // its roleSummary.
    val operatingContract: JunoOperatingContract = JunoManifest.operatingContract

    // ── Public operations ─────────────────────────────────────────────────────────────────────

    fun workspace(
        tenantId: String,
        mode: JunoDataMode = JunoDataMode.LIVE,
        actorUserId: String,
        correlationId: String? = null,
    ): JunoRelationshipWorkspaceStateDto {
        // From here on, the trimmed tenant id is the key for every read and write; a blank,
        // over-long or badly formed id throws before anything is loaded.
        val tenant = requireValidTenant(tenantId)
        // Duration uses the system clock in milliseconds while timestamps use the injected clock,
        // so a fixed test clock still yields a real duration of at least 1 ms.
        val started = System.currentTimeMillis()
        val startedAt = clock().toString()
        val data = load(tenant, mode)
        val brief = eclBrief(data)
        // Building the workspace writes a WORKSPACE_READ run, and observability is read after
        // that, so the returned run list already includes this read.
        recordRun(tenant, mode, "WORKSPACE_READ", null, data, 0, "WORKSPACE_BUILT", actorUserId, correlationId,
            "Relationship workspace built: ${data.relationships.size} relationships, ${data.interactions.size} interactions.",
            brief.evidenceRefs, startedAt, started)
        // Lists are ordered on stored values: relationships by score, and interactions, signals
        // and handoffs by their timestamp text, newest first.
        return JunoRelationshipWorkspaceStateDto(
            tenantId = tenant,
            dataMode = mode,
            generatedAt = clock().toString(),
            operatingContract = operatingContract,
            overview = overview(data),
            eclRelationshipBrief = brief,
            people = data.people,
            organisations = data.organisations,
            relationships = data.relationships.sortedByDescending { it.strengthScore },
            interactions = data.interactions.sortedByDescending { it.occurredAt },
            signals = data.signals.sortedByDescending { it.detectedAt },
            handoffs = data.handoffs.sortedByDescending { it.createdAt },
            observability = observability(tenant, mode),
        )
    }

    // A read-only detail view that, unlike workspace, records no run. The id is trimmed before
    // lookup, and a miss throws a 404 validation error. The assessment uses the stored
    // relationship fields plus that relationship's own interactions and signals.
    fun relationshipDetail(tenantId: String, relationshipId: String, dataMode: JunoDataMode = JunoDataMode.LIVE): JunoRelationshipDetailDto {
        val tenant = requireValidTenant(tenantId)
        val data = load(tenant, dataMode)
        val relationship = data.relationships.firstOrNull { it.relationshipId == relationshipId.trim() }
            ?: throw JunoValidationException("Relationship $relationshipId not found", 404)
        val timeline = data.interactions.filter { it.relationshipId == relationship.relationshipId }.sortedByDescending { it.occurredAt }
        val signals = data.signals.filter { it.relationshipId == relationship.relationshipId }
        val handoffs = data.handoffs.filter { it.relationshipId == relationship.relationshipId }
        val assessment = assess(relationship, timeline, signals)
        // linkedEngagements lists every interaction on the timeline, linkedAssessments only those
        // classed ASSESSMENT_INTEREST, and linked opportunities are deduplicated in timeline
        // order.
        return JunoRelationshipDetailDto(
            relationship = relationship,
            person = data.people.firstOrNull { it.personId == relationship.personId },
            organisation = data.organisations.firstOrNull { it.organisationId == relationship.organisationId },
            commercialAccountId = relationship.commercialAccountId,
            linkedOpportunities = timeline.mapNotNull { it.opportunityId }.distinct(),
            linkedAssessments = timeline.filter { it.classification == JunoInteractionClassification.ASSESSMENT_INTEREST }.map { it.interactionId },
            linkedEngagements = timeline.map { it.interactionId },
            interactionTimeline = timeline,
            signals = signals,
            handoffs = handoffs,
            facts = assessment.facts,
            inferences = assessment.inferences,
            recommendations = assessment.recommendations,
            junoAssessment = assessment.summary,
            recommendedNextAction = assessment.nextAction,
            evidenceRefs = assessment.evidenceRefs,
        )
    }

    // Creates or updates the relationship for one person. The organisation and person are resolved
    // and saved first. The relationship is then found by explicit id, else by person, else created
    // as NEW, merged with the request, recomputed from stored interactions and saved with an audit
    // event. relationshipType is always replaced by the request's value. openAction and
    // commercialAccountId keep their old values when the request omits them, and blank notes keep
    // the old notes.
    @Synchronized
    fun upsertRelationship(tenantId: String, request: JunoUpsertRelationshipRequest, actorId: String): JunoRelationshipDto {
        val tenant = requireValidTenant(tenantId)
        val personName = request.personName.trim()
        // Checked on the trimmed name, so a name made only of whitespace is rejected.
        if (personName.isEmpty()) throw JunoValidationException("personName is required")
        val data = load(tenant, request.dataMode)
        val now = clock().toString()
        // A blank relationshipId counts as none. A non-blank id that does not exist throws 404
        // instead of creating a new relationship.
        val existing = request.relationshipId?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            data.relationships.firstOrNull { it.relationshipId == id } ?: throw JunoValidationException("Relationship $id not found", 404)
        }
        // Resolved only for a non-blank name; without one, the relationship keeps its previous
        // organisation.
        val organisation = request.organisationName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            resolveOrganisation(tenant, data, it, request.relationshipType, request.commercialAccountId, request.dataMode, now)
        }
        // Matching by email, or by name within this organisation, decides whether an existing
        // contact is reused. The resulting identity confidence becomes trustConfidence below.
        val person = resolvePerson(
            tenant, data, personName, request.personEmail, null, request.roleTitle, organisation, request.relationshipType,
            request.verifiedIdentityEvidence, request.commercialAccountId, actorId, request.dataMode, now,
        )
        // The base is the explicit relationship, then the person's first existing relationship,
        // then a fresh NEW record whose id takes the first 12 characters of a random UUID and
        // whose classification follows the request's data mode.
        val base = existing ?: data.relationships.firstOrNull { it.personId == person.personId } ?: JunoRelationshipDto(
            relationshipId = "juno-rel-${UUID.randomUUID().toString().take(12)}",
            tenantId = tenant,
            personId = person.personId,
            personName = person.fullName,
            relationshipType = request.relationshipType,
            firstInteractionAt = now,
            latestInteractionAt = now,
            interactionCount = 0,
            relationshipStrength = JunoRelationshipStrength.NEW,
            strengthScore = 0,
            trustConfidence = person.identityConfidence,
            sentimentTrend = JunoSentimentCategory.NEUTRAL,
            commercialRelevance = JunoCommercialRelevance.NONE,
            unresolvedCount = 0,
            importantTopics = emptyList(),
            ownerId = actorId,
            relationshipState = JunoRelationshipState.ACTIVE,
            notes = "",
            dataClassification = classificationOf(request.dataMode),
            updatedBy = actorId,
            createdAt = now,
            updatedAt = now,
        )
        // Request topics come first, then the old ones, deduplicated and cut to 12. A requested
        // strength is applied after recompute, so it wins now, but the next recompute, as in
        // recordInteraction, replaces it.
        val updated = recompute(
            base.copy(
                personId = person.personId,
                personName = person.fullName,
                organisationId = organisation?.organisationId ?: base.organisationId,
                organisationName = organisation?.displayName ?: base.organisationName,
                commercialAccountId = request.commercialAccountId ?: base.commercialAccountId,
                relationshipType = request.relationshipType,
                trustConfidence = person.identityConfidence,
                openAction = request.openAction ?: base.openAction,
                notes = request.notes.trim().ifEmpty { base.notes },
                importantTopics = (request.importantTopics.map { it.trim() }.filter { it.isNotEmpty() } + base.importantTopics).distinct().take(12),
                updatedBy = actorId,
                updatedAt = now,
            ),
            data.interactions, data.signals, now,
        ).let { recomputed -> request.relationshipStrength?.let { recomputed.copy(relationshipStrength = it) } ?: recomputed }
        // Uses now as updated_at. The data classification comes from the base, which load already
        // limited to this mode.
        save(RELATIONSHIP, updated.relationshipId, tenant, updated.dataClassification, now, json.encodeToString(updated))
        audit(tenant, "JUNO_RELATIONSHIP_UPSERTED", "JUNO_RELATIONSHIP", updated.relationshipId, actorId, now)
        return updated
    }

    // Founder governance on one relationship: an optional classification override on one of its
    // interactions, an optional bulk resolve of its open responses and signals, then a recompute
    // on the edited lists followed by the request's explicit overrides. Each changed interaction
    // and signal is saved as it is edited, before the relationship itself.
    @Synchronized
    fun updateRelationshipGovernance(
        tenantId: String,
        relationshipId: String,
        request: JunoUpdateRelationshipGovernanceRequest,
        actorId: String,
    ): JunoRelationshipDto {
        val tenant = requireValidTenant(tenantId)
        val reason = request.reason.trim()
        // Required because the reason is written into the audit event and into any override's
        // classificationReason.
        if (reason.isEmpty()) throw JunoValidationException("A governance reason is required")
        val data = load(tenant, request.dataMode)
        val relationship = data.relationships.firstOrNull { it.relationshipId == relationshipId.trim() }
            ?: throw JunoValidationException("Relationship $relationshipId not found", 404)
        val now = clock().toString()
        var interactions = data.interactions
        var signals = data.signals
        if (request.classificationOverride != null) {
            // An override needs a target interaction, and that interaction must belong to this
            // relationship or a 404 is thrown.
            val target = request.interactionIdForOverride?.trim()
                ?: throw JunoValidationException("interactionIdForOverride is required with a classification override")
            val interaction = interactions.firstOrNull { it.interactionId == target && it.relationshipId == relationship.relationshipId }
                ?: throw JunoValidationException("Interaction $target not found on relationship ${relationship.relationshipId}", 404)
            // A founder override carries confidence 1.0. Only the classification changes; intent,
            // sentiment and the response fields stay as classify left them.
            val overridden = interaction.copy(
                classification = request.classificationOverride,
                classificationConfidence = 1.0,
                classificationReason = "Founder override by $actorId: $reason",
                updatedAt = now,
            )
            // The edited list, not a reload, is what recompute sees below, so the override counts
            // in the new score and topics.
            interactions = interactions.map { if (it.interactionId == target) overridden else it }
            // Saved with occurredAt as the time column, so the interaction keeps its place in
            // time.
            save(INTERACTION, overridden.interactionId, tenant, overridden.dataClassification, overridden.occurredAt, json.encodeToString(overridden))
        }
        // Resolving touches only the PENDING_FOUNDER_REVIEW or ESCALATED interactions and every
        // not-yet-resolved signal of this relationship. Each one is saved inside the map in its
        // own transaction, so these writes stay even if a later step throws.
        if (request.markResolved) {
            interactions = interactions.map { item ->
                if (item.relationshipId == relationship.relationshipId && item.responseStatus in OPEN_RESPONSE_STATES) {
                    item.copy(responseStatus = JunoInteractionResponseStatus.RESOLVED, updatedAt = now).also {
                        save(INTERACTION, it.interactionId, tenant, it.dataClassification, it.occurredAt, json.encodeToString(it))
                    }
                } else item
            }
            signals = signals.map { signal ->
                if (signal.relationshipId == relationship.relationshipId && signal.status != JunoSignalStatus.RESOLVED) {
                    signal.copy(status = JunoSignalStatus.RESOLVED, resolvedAt = now).also {
                        save(SIGNAL, it.signalId, tenant, it.dataClassification, it.detectedAt, json.encodeToString(it))
                    }
                } else signal
            }
        }
        // After resolving, open HIGH or CRITICAL signals no longer make the relationship AT_RISK,
        // but two negative interactions among its last five still do.
        val recomputed = recompute(relationship, interactions, signals, now)
        // Request values win over the recompute. notes behave differently from upsertRelationship:
        // here an empty string clears the notes and only null keeps them.
        val updated = recomputed.copy(
            relationshipStrength = request.relationshipStrength ?: recomputed.relationshipStrength,
            relationshipState = request.relationshipState ?: recomputed.relationshipState,
            openAction = request.openAction ?: recomputed.openAction,
            notes = request.notes?.trim() ?: recomputed.notes,
            updatedBy = actorId,
            updatedAt = now,
        )
        save(RELATIONSHIP, updated.relationshipId, tenant, updated.dataClassification, now, json.encodeToString(updated))
        // The governance reason is stored as the audit detail.
        audit(tenant, "JUNO_RELATIONSHIP_GOVERNED", "JUNO_RELATIONSHIP", updated.relationshipId, actorId, now, reason)
        return updated
    }

    // Records one interaction. It validates the input, upserts the relationship, classifies the
    // text, saves the interaction with any signal and handoff, then reloads and recomputes the
    // relationship. upsertRelationship is also @Synchronized; the monitor is reentrant, so the
    // nested call does not block.
    @Synchronized
    fun recordInteraction(tenantId: String, request: JunoRecordInteractionRequest, actorId: String): JunoInteractionDto {
        val tenant = requireValidTenant(tenantId)
        if (request.personName.isBlank()) throw JunoValidationException("personName is required")
        if (request.channel.isBlank()) throw JunoValidationException("channel is required")
        val content = request.contentSummary.trim()
        if (content.isEmpty()) throw JunoValidationException("contentSummary is required")
        // A repeat contact keeps the relationship type already recorded for them.
        val known = load(tenant, request.dataMode).let { data ->
            val email = request.personEmail?.trim()?.lowercase(Locale.ROOT)
            // This lookup matches by email, else by name in any organisation, only to carry an
            // existing relationship type forward; the person actually used is chosen again inside
            // upsertRelationship.
            val person = data.people.firstOrNull { email != null && it.email == email }
                ?: data.people.firstOrNull { it.fullName.equals(request.personName.trim(), ignoreCase = true) }
            person?.let { p -> data.relationships.firstOrNull { it.personId == p.personId } }
        }
        // A commercial account id makes the contact a CUSTOMER. Otherwise a known contact keeps
        // its recorded type, and a new one starts as PROSPECT.
        val relationship = upsertRelationship(
            tenant,
            JunoUpsertRelationshipRequest(
                personName = request.personName,
                personEmail = request.personEmail,
                roleTitle = request.roleTitle ?: "Stakeholder",
                organisationName = request.organisationName,
                commercialAccountId = request.commercialAccountId,
                relationshipType = if (request.commercialAccountId != null) JunoRelationshipEntityType.CUSTOMER
                    else known?.relationshipType ?: JunoRelationshipEntityType.PROSPECT,
                verifiedIdentityEvidence = request.verifiedIdentityEvidence,
                dataMode = request.dataMode,
            ),
            actorId,
        )
        val now = clock().toString()
        val interactionId = "juno-int-${UUID.randomUUID().toString().take(12)}"
        // The classification's evidence points at the new interaction's own id.
        val analysis = classify(content, listOf("interaction:$interactionId"))
        // responseStatus follows the decision, and the data classification is copied from the
        // relationship, so the interaction stays in the same data mode.
        val interaction = JunoInteractionDto(
            interactionId = interactionId,
            tenantId = tenant,
            relationshipId = relationship.relationshipId,
            personId = relationship.personId,
            personName = relationship.personName,
            organisationId = relationship.organisationId,
            organisationName = relationship.organisationName,
            commercialAccountId = request.commercialAccountId ?: relationship.commercialAccountId,
            opportunityId = request.opportunityId,
            channel = request.channel.trim(),
            // A manually recorded interaction never claims to be a provider-originated event.
            sourceRef = request.sourceRef?.trim()?.takeIf { it.isNotEmpty() } ?: "MANUAL_OPERATOR_ENTRY:$actorId",
            direction = request.direction.trim().uppercase(Locale.ROOT).ifEmpty { "INBOUND" },
            occurredAt = now,
            contentSummary = content,
            contentRef = "juno://interactions/$interactionId",
            classification = analysis.classification,
            classificationConfidence = analysis.classificationConfidence,
            classificationReason = analysis.classificationReason,
            intent = analysis.intent,
            intentConfidence = analysis.intentConfidence,
            intentReason = analysis.intentReason,
            sentiment = analysis.sentiment,
            sentimentConfidence = analysis.sentimentConfidence,
            sentimentRationale = analysis.sentimentRationale,
            responseDecision = analysis.responseDecision,
            responseUrgency = analysis.responseUrgency,
            responseConfidence = analysis.responseConfidence,
            recommendedOwner = analysis.recommendedOwner,
            responseReason = analysis.responseReason,
            draftResponse = analysis.draftResponse,
            responseRequired = analysis.responseRequired,
            responseStatus = responseStatusFor(analysis.responseDecision),
            evidenceRefs = analysis.evidenceRefs,
            dataClassification = relationship.dataClassification,
            createdBy = actorId,
            createdAt = now,
            updatedAt = now,
        )
        // The interaction is saved before the signal and handoffs that refer to it.
        save(INTERACTION, interaction.interactionId, tenant, interaction.dataClassification, now, json.encodeToString(interaction))
        // Only classes in SIGNAL_BY_CLASS produce a signal. Complaint and churn signals are HIGH,
        // which the recompute below turns into AT_RISK.
        signalFor(interaction, analysis, relationship)?.let { save(SIGNAL, it.signalId, tenant, it.dataClassification, now, json.encodeToString(it)) }
        // Both triggers come from one decision value, so at most one automatic handoff is created
        // per interaction.
        if (analysis.triggersRhysHandoff) autoHandoff(interaction, "rhys", analysis.rhysHandoffCategory ?: "COMMERCIAL_SIGNAL", actorId, now)
        if (analysis.triggersAriaHandoff) autoHandoff(interaction, "aria", analysis.ariaHandoffCategory ?: "CUSTOMER_FEEDBACK", actorId, now)
        // Reloaded so the recompute sees the interaction and signal just saved, since the
        // relationship returned by the upsert predates them. This recompute also replaces any
        // strength that was set by hand earlier.
        val data = load(tenant, request.dataMode)
        val refreshed = recompute(relationship, data.interactions, data.signals, now)
        save(RELATIONSHIP, refreshed.relationshipId, tenant, refreshed.dataClassification, now, json.encodeToString(refreshed))
        audit(tenant, "JUNO_INTERACTION_RECORDED", "JUNO_INTERACTION", interactionId, actorId, now, analysis.classification.name)
        return interaction
    }

    // Creates a manual handoff to another executive. The target is lower-cased and must be in
    // HANDOFF_TARGETS, and each optional reference must exist in this tenant and mode or a 404 is
    // thrown. An explicit relationshipId wins over the interaction's own relationship. Confidence
    // is the interaction's classification confidence, else the signal's, else 0.5. Nothing is
    // recomputed.
    @Synchronized
    fun createHandoff(tenantId: String, request: JunoCreateHandoffRequest, actorId: String): JunoExecutiveHandoffDto {
        val tenant = requireValidTenant(tenantId)
        val target = request.targetExecutive.trim().lowercase(Locale.ROOT)
        if (target !in HANDOFF_TARGETS) throw JunoValidationException("JUNO hands off only to ${HANDOFF_TARGETS.joinToString()}")
        if (request.handoffCategory.isBlank() || request.reason.isBlank() || request.recommendedAction.isBlank()) {
            throw JunoValidationException("handoffCategory, reason and recommendedAction are required")
        }
        val data = load(tenant, request.dataMode)
        val interaction = request.interactionId?.let { id -> data.interactions.firstOrNull { it.interactionId == id } ?: throw JunoValidationException("Interaction $id not found", 404) }
        val relationshipId = request.relationshipId ?: interaction?.relationshipId
        val relationship = relationshipId?.let { id -> data.relationships.firstOrNull { it.relationshipId == id } ?: throw JunoValidationException("Relationship $id not found", 404) }
        val signal = request.signalId?.let { id -> data.signals.firstOrNull { it.signalId == id } ?: throw JunoValidationException("Signal $id not found", 404) }
        val now = clock().toString()
        val handoff = JunoExecutiveHandoffDto(
            handoffId = "juno-ho-${UUID.randomUUID().toString().take(12)}",
            tenantId = tenant,
            targetExecutive = target,
            relationshipId = relationship?.relationshipId,
            personId = relationship?.personId,
            personName = relationship?.personName,
            organisationId = relationship?.organisationId,
            organisationName = relationship?.organisationName,
            commercialAccountId = relationship?.commercialAccountId,
            opportunityId = interaction?.opportunityId,
            interactionId = interaction?.interactionId,
            signalId = signal?.signalId,
            handoffCategory = request.handoffCategory.trim(),
            reason = request.reason.trim(),
            recommendedAction = request.recommendedAction.trim(),
            confidence = interaction?.classificationConfidence ?: signal?.confidence ?: 0.5,
            evidenceRefs = listOfNotNull(relationship?.let { "relationship:${it.relationshipId}" }, interaction?.let { "interaction:${it.interactionId}" }, signal?.let { "signal:${it.signalId}" }),
            status = JunoHandoffStatus.OPEN,
            dataClassification = classificationOf(request.dataMode),
            createdBy = actorId,
            createdAt = now,
        )
        saveHandoff(handoff)
        audit(tenant, "JUNO_HANDOFF_CREATED", "JUNO_HANDOFF", handoff.handoffId, actorId, now, target)
        return handoff
    }

    // Answers a free-text question from stored data only, with no model call. A focused
    // relationship gets its assessment; otherwise the answer holds tenant totals plus sections
    // chosen by keywords. The method is not synchronized: it reads, then appends one CONSULTATION
    // run.
    fun consult(
        tenantId: String,
        request: JunoConsultRequest,
        actorId: String,
        correlationId: String = "juno-consult-${UUID.randomUUID().toString().take(8)}",
    ): JunoConsultationResponseDto {
        val tenant = requireValidTenant(tenantId)
        val question = request.question.trim()
        if (question.isEmpty()) throw JunoValidationException("Consultation question must not be blank")
        val started = System.currentTimeMillis()
        val startedAt = clock().toString()
        val data = load(tenant, request.dataMode)
        val focus = request.relationshipId?.let { id ->
            data.relationships.firstOrNull { it.relationshipId == id } ?: throw JunoValidationException("Relationship $id not found", 404)
        }
        // Sections are picked by substring tests on the lower-cased question. For example, "Any
        // complaints or buying interest?" adds both the risk section and the commercial section.
        val q = question.lowercase(Locale.ROOT)
        val facts = mutableListOf<String>()
        val inferences = mutableListOf<String>()
        val recommendations = mutableListOf<String>()
        val evidence = mutableListOf<String>()
        if (focus != null) {
            val timeline = data.interactions.filter { it.relationshipId == focus.relationshipId }
            val assessment = assess(focus, timeline, data.signals.filter { it.relationshipId == focus.relationshipId })
            facts += assessment.facts; inferences += assessment.inferences; recommendations += assessment.recommendations; evidence += assessment.evidenceRefs
        } else {
            // Tenant-wide facts come from overview, so counts such as interactionsLast30Days are
            // measured from the injected clock.
            val ov = overview(data)
            facts += "${ov.totalRelationships} relationships, ${ov.totalPeople} people and ${ov.totalOrganisations} organisations are recorded (${request.dataMode})."
            facts += "${data.interactions.size} interactions recorded; ${ov.interactionsLast30Days} in the last 30 days; ${ov.pendingFounderReview} await founder review."
            facts += "${ov.openSignals} open community signals and ${ov.openHandoffs} open executive handoffs."
            val atRisk = data.relationships.filter { it.relationshipStrength == JunoRelationshipStrength.AT_RISK }
            val strong = data.relationships.filter { it.relationshipStrength in STRONG_BANDS }
            val commercial = data.interactions.filter { it.responseDecision == JunoResponseDecisionCategory.COMMERCIAL_HANDOFF }
            if (q.contains("risk") || q.contains("complain") || q.contains("reputation")) {
                // The risk section lists every AT_RISK relationship and every unresolved
                // REPUTATION or RELATIONSHIP_RISK signal.
                atRisk.forEach { facts += "${it.personName} is AT_RISK (score ${it.strengthScore}, ${it.unresolvedCount} unresolved)."; evidence += "relationship:${it.relationshipId}" }
                data.signals.filter { it.status != JunoSignalStatus.RESOLVED && it.signalCategory in setOf(JunoSignalCategory.REPUTATION, JunoSignalCategory.RELATIONSHIP_RISK) }
                    .forEach { facts += "Open ${it.signalType} signal: ${it.title}."; evidence += "signal:${it.signalId}" }
            }
            if (q.contains("commercial") || q.contains("buy") || q.contains("opportunit") || q.contains("rhys") || q.contains("interest")) {
                // The commercial section shows at most the first five COMMERCIAL_HANDOFF
                // interactions, in the order load returned them.
                commercial.take(5).forEach { facts += "${it.personName} showed ${it.classification} on ${it.channel} (${it.occurredAt})."; evidence += "interaction:${it.interactionId}" }
            }
            if (q.contains("strong") || q.contains("advocate") || q.contains("best")) {
                strong.take(5).forEach { facts += "${it.personName} is ${it.relationshipStrength} (score ${it.strengthScore})."; evidence += "relationship:${it.relationshipId}" }
            }
            // These inferences and recommendations are added whatever the question asked.
            if (atRisk.isNotEmpty()) inferences += "${atRisk.size} relationship(s) show risk from negative sentiment or open risk signals."
            if (commercial.isNotEmpty()) inferences += "${commercial.size} interaction(s) carry commercial intent for RHYS qualification."
            if (data.relationships.isEmpty()) inferences += "No live relationship data exists yet; nothing is inferred beyond zero."
            if (ov.pendingFounderReview > 0) recommendations += "Review the ${ov.pendingFounderReview} interaction draft(s) awaiting founder approval; external autonomous response is disabled."
            if (atRisk.isNotEmpty()) recommendations += "Prioritise founder outreach to at-risk relationships: ${atRisk.take(3).joinToString { it.personName }}."
            if (ov.openHandoffs > 0) recommendations += "Follow up ${ov.openHandoffs} open handoff(s) with the owning executives."
        }
        // Guarantees at least one recommendation, so the RECOMMENDATION part is never empty.
        if (recommendations.isEmpty()) recommendations += "Record new inbound interactions so JUNO can classify them; no action is required now."
        // The answer reads "FACT: ... INFERENCE: ... RECOMMENDATION: ...", with the INFERENCE part
        // left out when there are none. FACT always has at least two entries in both branches.
        val answer = buildString {
            append("FACT: ").append(facts.joinToString(" "))
            if (inferences.isNotEmpty()) append(" INFERENCE: ").append(inferences.joinToString(" "))
            append(" RECOMMENDATION: ").append(recommendations.joinToString(" "))
        }
        // The run summary keeps the first 120 characters of the question, and the evidence is
        // deduplicated.
        val runId = recordRun(tenant, request.dataMode, "CONSULTATION", null, data, 0, "ANSWERED", actorId, correlationId,
            "Consultation: ${question.take(120)}", evidence.distinct(), startedAt, started)
        return JunoConsultationResponseDto(
            runId = runId,
            tenantId = tenant,
            dataMode = request.dataMode,
            question = question,
            answer = answer,
            facts = facts,
            inferences = inferences,
            recommendations = recommendations,
            suggestedFollowUps = listOf("Which relationships are at risk?", "Which interactions show commercial intent?", "Who are our strongest relationships?"),
            evidenceRefs = evidence.distinct(),
            generatedAt = clock().toString(),
        )
    }

    // Runs one catalogue tool against a single load of the tenant's data. The lower-cased name
    // must be in operatingContract.boundedTools. A catalogue name with no branch below ends in the
    // Unsupported error after loading, and no failure records a run.
    fun invokeTool(tenantId: String, request: JunoToolInvocationRequest, actorId: String, correlationId: String = "juno-tool-${UUID.randomUUID()}"): JunoToolInvocationResultDto {
        val tenant = requireValidTenant(tenantId)
        val toolName = request.toolName.trim().lowercase(Locale.ROOT)
        if (toolName !in operatingContract.boundedTools) {
            throw JunoValidationException("Tool '${request.toolName}' is not in JUNO's bounded tool catalogue: ${operatingContract.boundedTools.joinToString()}")
        }
        val started = System.currentTimeMillis()
        val startedAt = clock().toString()
        val data = load(tenant, request.dataMode)
        // These helpers run only when called, so only the tools that need a relationship or text
        // demand relationshipId, interactionId or textInput.
        fun relationship(): JunoRelationshipDto {
            val id = request.relationshipId?.trim() ?: throw JunoValidationException("relationshipId is required for $toolName")
            return data.relationships.firstOrNull { it.relationshipId == id } ?: throw JunoValidationException("Relationship $id not found", 404)
        }
        // A stored interaction wins over textInput and adds its evidence ref; free text carries no
        // evidence ref.
        fun text(): Pair<String, List<String>> {
            request.interactionId?.let { id ->
                val found = data.interactions.firstOrNull { it.interactionId == id } ?: throw JunoValidationException("Interaction $id not found", 404)
                return found.contentSummary to listOf("interaction:$id")
            }
            val input = request.textInput?.trim()?.takeIf { it.isNotEmpty() } ?: throw JunoValidationException("interactionId or textInput is required for $toolName")
            return input to emptyList()
        }
        // Every branch fills the same ToolOutput, and payloadJson holds the serialised records
        // behind the summary.
        val output: ToolOutput = when (toolName) {
            "juno.relationship.brief" -> relationship().let { rel ->
                val a = assess(rel, data.interactions.filter { it.relationshipId == rel.relationshipId }, data.signals.filter { it.relationshipId == rel.relationshipId })
                ToolOutput(a.summary, a.facts, a.inferences, a.recommendations, json.encodeToString(rel), a.evidenceRefs)
            }
            "juno.interactions.recent" -> data.interactions.sortedByDescending { it.occurredAt }.take(10).let { recent ->
                ToolOutput("${recent.size} most recent interactions.", recent.map { "${it.occurredAt} ${it.personName} via ${it.channel}: ${it.classification}" },
                    emptyList(), emptyList(), json.encodeToString(ListSerializer(JunoInteractionDto.serializer()), recent), recent.map { "interaction:${it.interactionId}" })
            }
            "juno.interaction.classify", "juno.intent.detect", "juno.response.recommend" -> text().let { (content, refs) ->
                val a = classify(content, refs)
                // The three text tools run the same classify call and differ only in which result
                // they state first, which also becomes the summary. No interaction is saved.
                val facts = when (toolName) {
                    "juno.intent.detect" -> listOf("Intent ${a.intent} (confidence ${a.intentConfidence}): ${a.intentReason}")
                    "juno.response.recommend" -> listOf("Decision ${a.responseDecision} (${a.responseUrgency}), owner ${a.recommendedOwner}: ${a.responseReason}")
                    else -> listOf("Classification ${a.classification} (confidence ${a.classificationConfidence}): ${a.classificationReason}")
                }
                // A RESPOND decision adds its draft as an internal recommendation; other decisions
                // add none.
                ToolOutput(facts.first(), facts, listOf("Sentiment ${a.sentiment}: ${a.sentimentRationale}"),
                    listOfNotNull(a.draftResponse?.let { "Internal draft for founder review: $it" }), json.encodeToString(a), refs)
            }
            "juno.relationship.risk" -> relationship().let { rel ->
                val open = data.signals.filter { it.relationshipId == rel.relationshipId && it.status != JunoSignalStatus.RESOLVED }
                // Counts negative interactions over the relationship's whole history, not only the
                // last five that recompute looks at.
                val negatives = data.interactions.count { it.relationshipId == rel.relationshipId && it.sentiment == JunoSentimentCategory.NEGATIVE }
                ToolOutput("${rel.personName}: ${rel.relationshipStrength}, ${open.size} open signal(s).",
                    listOf("Strength ${rel.relationshipStrength} (score ${rel.strengthScore}); sentiment trend ${rel.sentimentTrend}; $negatives negative interaction(s)."),
                    if (rel.relationshipStrength == JunoRelationshipStrength.AT_RISK) listOf("Relationship is at risk.") else emptyList(),
                    open.map { it.recommendation }, json.encodeToString(ListSerializer(JunoCommunitySignalDto.serializer()), open),
                    listOf("relationship:${rel.relationshipId}") + open.map { "signal:${it.signalId}" })
            }
            "juno.community.signals" -> data.signals.filter { it.status != JunoSignalStatus.RESOLVED }.let { open ->
                ToolOutput("${open.size} open community signal(s).", open.map { "${it.severity} ${it.signalType}: ${it.title}" }, emptyList(),
                    open.map { it.recommendation }.distinct(), json.encodeToString(ListSerializer(JunoCommunitySignalDto.serializer()), open), open.map { "signal:${it.signalId}" })
            }
            "juno.followup.recommend" -> relationship().let { rel ->
                val a = assess(rel, data.interactions.filter { it.relationshipId == rel.relationshipId }, data.signals.filter { it.relationshipId == rel.relationshipId })
                ToolOutput(a.nextAction, a.facts, a.inferences, listOf(a.nextAction) + a.recommendations, json.encodeToString(rel), a.evidenceRefs)
            }
            "juno.rhys.handoff", "juno.aria.handoff" -> {
                // Reports only OPEN handoffs, leaving out ACKNOWLEDGED ones, and creates none.
                val target = if (toolName == "juno.rhys.handoff") "rhys" else "aria"
                val open = data.handoffs.filter { it.targetExecutive == target && it.status == JunoHandoffStatus.OPEN }
                ToolOutput("${open.size} open handoff(s) to ${target.uppercase(Locale.ROOT)}.", open.map { "${it.handoffCategory}: ${it.reason}" }, emptyList(),
                    open.map { it.recommendedAction }, json.encodeToString(ListSerializer(JunoExecutiveHandoffDto.serializer()), open), open.map { "handoff:${it.handoffId}" })
            }
            "juno.relationship.timeline" -> relationship().let { rel ->
                val timeline = data.interactions.filter { it.relationshipId == rel.relationshipId }.sortedBy { it.occurredAt }
                // Here the timeline is oldest first, with each summary cut to 140 characters.
                ToolOutput("${timeline.size} interaction(s) with ${rel.personName}.", timeline.map { "${it.occurredAt} ${it.direction} ${it.channel}: ${it.contentSummary.take(140)}" },
                    emptyList(), emptyList(), json.encodeToString(ListSerializer(JunoInteractionDto.serializer()), timeline), timeline.map { "interaction:${it.interactionId}" })
            }
            else -> throw JunoValidationException("Unsupported JUNO tool: $toolName")
        }
        // Recorded only after the tool has succeeded.
        val runId = recordRun(tenant, request.dataMode, "TOOL", toolName, data, 0, "SUCCEEDED", actorId, correlationId, output.summary, output.evidenceRefs, startedAt, started)
        return JunoToolInvocationResultDto(
            runId = runId,
            toolName = toolName,
            dataMode = request.dataMode,
            status = "SUCCEEDED",
            summary = output.summary,
            facts = output.facts,
            inferences = output.inferences,
            recommendations = output.recommendations,
            payloadJson = output.payloadJson,
            evidenceRefs = output.evidenceRefs,
            executedAt = clock().toString(),
        )
    }

    // Builds the system prompt for a chat turn from a consult call made as actor "portal-chat", so
    // each prompt also writes a CONSULTATION run. The cited ids are the consultation's evidence
    // refs, or "none recorded" when there are none.
    fun buildConversationGroundingPrompt(tenantId: String, userMessage: String): String {
        val consultation = consult(tenantId, JunoConsultRequest(question = userMessage), "portal-chat")
        return buildString {
            appendLine("You are JUNO, Chief Community Officer at COLTER.")
            appendLine("Mandate: ${operatingContract.roleSummary}")
            appendLine("Mandatory Rules:")
            appendLine("1. Structure your response into FACT, INFERENCE, and RECOMMENDATION sections.")
            appendLine("2. Never fabricate people, relationships, interactions or commercial intent; state zero truthfully.")
            appendLine("3. External autonomous responses are DISABLED: any reply to a contact is a draft for founder approval.")
            appendLine("4. Cite record IDs: ${consultation.evidenceRefs.joinToString(", ").ifEmpty { "none recorded" }}.")
            appendLine()
            appendLine("Verified Grounding Snapshot:")
            appendLine(consultation.answer)
            appendLine()
            appendLine("User Question: $userMessage")
        }
    }

    // Runs the same consultation and returns only its answer text; it also records a run.
    fun buildDeterministicFallbackResponse(tenantId: String, userMessage: String): String =
        consult(tenantId, JunoConsultRequest(question = userMessage), "portal-chat").answer

    // ── Classification (deterministic) ────────────────────────────────────────────────────────

    internal fun classify(content: String, evidenceRefs: List<String>): JunoClassificationAnalysisDto {
        // A pure keyword classifier with no stored state. The first rule in CLASSIFICATION_RULES
        // with a matching substring sets the class; the class, sentiment and legal words then fix
        // the decision, urgency, owner and draft. Example: "We'd love to buy more licences"
        // matches "buy" first, giving PURCHASE_SIGNAL at 0.8, intent BUY and POSITIVE sentiment
        // from "love". The decision is COMMERCIAL_HANDOFF with urgency HIGH, owner rhys and
        // triggersRhysHandoff set.
        val text = content.lowercase(Locale.ROOT)
        val rule = CLASSIFICATION_RULES.firstOrNull { (_, words) -> words.any { text.contains(it) } }
        // With no rule matched, a '?' anywhere makes the text a QUESTION, else GENERAL_ENGAGEMENT.
        // Confidence is 0.8 for a rule match, 0.6 for a question and 0.4 otherwise.
        val classification = rule?.first ?: if (text.contains("?")) JunoInteractionClassification.QUESTION else JunoInteractionClassification.GENERAL_ENGAGEMENT
        // Only the winning rule's matched terms are named in the reason.
        val matched = rule?.second?.filter { text.contains(it) }.orEmpty()
        val classificationConfidence = if (rule != null) 0.8 else if (classification == JunoInteractionClassification.QUESTION) 0.6 else 0.4
        val classificationReason = if (matched.isNotEmpty()) "Matched ${classification.name} terms: ${matched.joinToString()}." else
            if (classification == JunoInteractionClassification.QUESTION) "Contains a question and no stronger signal." else "No classification terms matched."
        // Explicit renew or refer wording overrides the class mapping; "refer " needs its trailing
        // space, so "referral" does not count. A class with no entry in INTENT_BY_CLASS, such as
        // GENERAL_ENGAGEMENT, gives UNKNOWN with intent confidence 0.3.
        val intent = when {
            text.contains("renew") -> JunoInteractionIntent.RENEW
            text.contains("refer ") || text.contains("recommend you") -> JunoInteractionIntent.REFER
            else -> INTENT_BY_CLASS[classification] ?: JunoInteractionIntent.UNKNOWN
        }
        // Positive words must start at a word boundary, so "unclear" and "unhelpful" do not count
        // as positive. Negative words match anywhere, so "cancellation" counts through "cancel".
        val positives = POSITIVE_WORDS.filter { Regex("\\b" + Regex.escape(it)).containsMatchIn(text) }
        val negatives = NEGATIVE_WORDS.filter { text.contains(it) }
        val sentiment = when {
            positives.isNotEmpty() && negatives.isNotEmpty() -> JunoSentimentCategory.MIXED
            negatives.isNotEmpty() -> JunoSentimentCategory.NEGATIVE
            positives.isNotEmpty() -> JunoSentimentCategory.POSITIVE
            else -> JunoSentimentCategory.NEUTRAL
        }
        val sentimentRationale = if (positives.isEmpty() && negatives.isEmpty()) "No sentiment terms; treated as neutral (inference)." else
            "Inference from terms: positive [${positives.joinToString()}], negative [${negatives.joinToString()}]."
        val legal = LEGAL_WORDS.any { text.contains(it) }
        // The first branch that holds decides, in this order: reputation risk, complaint or churn,
        // legal words, commercial classes, negative feedback, plain engagement; anything else is
        // RESPOND. Example: "Can we get a discount on pricing?" is a PURCHASE_SIGNAL, but
        // "discount" is a legal word, so it goes to FOUNDER_REVIEW and triggers no RHYS handoff.
        val decision = when {
            classification == JunoInteractionClassification.REPUTATION_RISK -> JunoResponseDecisionCategory.REPUTATION_ESCALATION
            classification == JunoInteractionClassification.COMPLAINT || classification == JunoInteractionClassification.CHURN_RISK -> JunoResponseDecisionCategory.ESCALATE
            legal -> JunoResponseDecisionCategory.FOUNDER_REVIEW
            classification in COMMERCIAL_CLASSES -> JunoResponseDecisionCategory.COMMERCIAL_HANDOFF
            classification == JunoInteractionClassification.FEEDBACK_NEGATIVE -> JunoResponseDecisionCategory.CUSTOMER_HANDOFF
            classification == JunoInteractionClassification.GENERAL_ENGAGEMENT -> JunoResponseDecisionCategory.NO_RESPONSE
            else -> JunoResponseDecisionCategory.RESPOND
        }
        // This when over the enum is exhaustive, so a new decision value will not compile until it
        // gets an urgency, owner and reason here and a status in responseStatusFor.
        val (urgency, owner) = when (decision) {
            JunoResponseDecisionCategory.REPUTATION_ESCALATION -> JunoResponseUrgency.IMMEDIATE to "founder"
            JunoResponseDecisionCategory.ESCALATE -> JunoResponseUrgency.HIGH to "founder"
            JunoResponseDecisionCategory.FOUNDER_REVIEW -> JunoResponseUrgency.HIGH to "founder"
            JunoResponseDecisionCategory.COMMERCIAL_HANDOFF -> JunoResponseUrgency.HIGH to "rhys"
            JunoResponseDecisionCategory.CUSTOMER_HANDOFF -> JunoResponseUrgency.NORMAL to "aria"
            JunoResponseDecisionCategory.NO_RESPONSE -> JunoResponseUrgency.NONE to "juno"
            JunoResponseDecisionCategory.RESPOND -> (if (classification == JunoInteractionClassification.FEEDBACK_POSITIVE) JunoResponseUrgency.LOW else JunoResponseUrgency.NORMAL) to "juno"
        }
        val reason = when (decision) {
            JunoResponseDecisionCategory.REPUTATION_ESCALATION -> "Public reputation risk: preserve evidence and escalate to the founder before any statement."
            JunoResponseDecisionCategory.ESCALATE -> "Complaint or churn risk requires founder handling."
            JunoResponseDecisionCategory.FOUNDER_REVIEW -> "Pricing, contract, legal or compliance matter: founder review required."
            JunoResponseDecisionCategory.COMMERCIAL_HANDOFF -> "Commercial intent: route to RHYS for qualification; no opportunity is created automatically."
            JunoResponseDecisionCategory.CUSTOMER_HANDOFF -> "Customer feedback: route to ARIA as product/positioning evidence."
            JunoResponseDecisionCategory.NO_RESPONSE -> "General engagement with no question or request."
            JunoResponseDecisionCategory.RESPOND -> "Within JUNO's low-risk scope; draft prepared for founder approval."
        }
        // Only RESPOND gets a draft, and the draft is text for founder approval; nothing here
        // sends it.
        val draft = when (decision) {
            JunoResponseDecisionCategory.RESPOND -> if (classification == JunoInteractionClassification.FEEDBACK_POSITIVE)
                "Thank you for the feedback; we are glad it has been useful." else
                "Thank you for reaching out. We will come back to you with an accurate answer shortly."
            else -> null
        }
        // Only risk classes expose a reputation signal type in the analysis. signalFor reads
        // SIGNAL_BY_CLASS directly, so commercial and positive classes still get signals when an
        // interaction is recorded.
        val signalType = SIGNAL_BY_CLASS[classification]
        return JunoClassificationAnalysisDto(
            classification = classification,
            classificationConfidence = classificationConfidence,
            classificationReason = classificationReason,
            intent = intent,
            intentConfidence = if (intent == JunoInteractionIntent.UNKNOWN) 0.3 else classificationConfidence,
            intentReason = "Derived from ${classification.name}${if (intent == JunoInteractionIntent.RENEW || intent == JunoInteractionIntent.REFER) " and explicit ${intent.name.lowercase(Locale.ROOT)} wording" else ""}.",
            sentiment = sentiment,
            sentimentConfidence = if (sentiment == JunoSentimentCategory.NEUTRAL) 0.5 else 0.7,
            sentimentRationale = sentimentRationale,
            responseDecision = decision,
            responseUrgency = urgency,
            responseConfidence = classificationConfidence,
            recommendedOwner = owner,
            responseReason = reason,
            draftResponse = draft,
            responseRequired = decision != JunoResponseDecisionCategory.NO_RESPONSE,
            triggersRhysHandoff = decision == JunoResponseDecisionCategory.COMMERCIAL_HANDOFF,
            rhysHandoffCategory = classification.name.takeIf { decision == JunoResponseDecisionCategory.COMMERCIAL_HANDOFF },
            triggersAriaHandoff = decision == JunoResponseDecisionCategory.CUSTOMER_HANDOFF,
            ariaHandoffCategory = "CUSTOMER_FEEDBACK".takeIf { decision == JunoResponseDecisionCategory.CUSTOMER_HANDOFF },
            triggersReputationSignal = classification in RISK_CLASSES,
            reputationSignalType = signalType?.takeIf { classification in RISK_CLASSES },
            evidenceRefs = evidenceRefs,
        )
    }

    // ── Derivations ──────────────────────────────────────────────────────────────────────────

    private fun recompute(rel: JunoRelationshipDto, interactions: List<JunoInteractionDto>, signals: List<JunoCommunitySignalDto>, now: String): JunoRelationshipDto {
        // Rebuilds a relationship's derived fields from the given interactions and signals only,
        // ignoring the stored counters. Interactions are ordered by their occurredAt text, so
        // recent holds the last five.
        val own = interactions.filter { it.relationshipId == rel.relationshipId }.sortedBy { it.occurredAt }
        val openSignals = signals.filter { it.relationshipId == rel.relationshipId && it.status != JunoSignalStatus.RESOLVED }
        val recent = own.takeLast(5)
        val positive = own.count { it.sentiment == JunoSentimentCategory.POSITIVE }
        val negative = own.count { it.sentiment == JunoSentimentCategory.NEGATIVE }
        // The score is 10 per interaction, +10 per positive, -10 per negative, +15 for a CUSTOMER
        // and +20 with a commercial account, clamped to 0..100. Example: 4 interactions, 2
        // positive and 1 negative, for a customer with an account, give 40 + 20 - 10 + 15 + 20 =
        // 85.
        val score = (own.size * 10 + positive * 10 - negative * 10 +
            (if (rel.relationshipType == JunoRelationshipEntityType.CUSTOMER) 15 else 0) +
            (if (rel.commercialAccountId != null) 20 else 0)).coerceIn(0, 100)
        val latest = own.lastOrNull()?.occurredAt ?: rel.latestInteractionAt
        // Dormant only when there is at least one interaction and the latest is more than 90 days
        // before now; both strings must parse as Instant or this throws.
        val dormant = own.isNotEmpty() && Instant.parse(latest).isBefore(Instant.parse(now).minus(90, ChronoUnit.DAYS))
        // Any open HIGH or CRITICAL signal, or two negatives among the last five interactions,
        // makes the relationship at risk. Complaint, churn and reputation signals are created at
        // those severities.
        val atRisk = openSignals.any { it.severity == JunoSignalSeverity.CRITICAL || it.severity == JunoSignalSeverity.HIGH } ||
            recent.count { it.sentiment == JunoSentimentCategory.NEGATIVE } >= 2
        // The first branch that holds wins, so risk beats dormancy and a single interaction stays
        // NEW whatever the score. The score of 85 from the example above is STRATEGIC with its
        // account; a score of 65 would be STRONG and a score of 40 WARM.
        val strength = when {
            atRisk -> JunoRelationshipStrength.AT_RISK
            dormant -> JunoRelationshipStrength.DORMANT
            own.size <= 1 -> JunoRelationshipStrength.NEW
            score >= 80 && rel.commercialAccountId != null -> JunoRelationshipStrength.STRATEGIC
            score >= 60 -> JunoRelationshipStrength.STRONG
            score >= 35 -> JunoRelationshipStrength.WARM
            else -> JunoRelationshipStrength.EMERGING
        }
        // The most frequent sentiment among the last five wins. On a tie, the sentiment met first
        // in that list wins, because eachCount keeps first-seen order and maxByOrNull returns the
        // first maximum.
        val trend = recent.groupingBy { it.sentiment }.eachCount().maxByOrNull { it.value }?.key ?: JunoSentimentCategory.NEUTRAL
        val unresolved = own.count { it.responseStatus in OPEN_RESPONSE_STATES }
        val relevance = when {
            // An account link, or any interaction in a commercial class, makes relevance HIGH
            // whatever the relationship type.
            rel.commercialAccountId != null || own.any { it.classification in COMMERCIAL_CLASSES } -> JunoCommercialRelevance.HIGH
            rel.relationshipType in setOf(JunoRelationshipEntityType.PROSPECT, JunoRelationshipEntityType.PARTNER, JunoRelationshipEntityType.CUSTOMER) -> JunoCommercialRelevance.MEDIUM
            rel.relationshipType == JunoRelationshipEntityType.COMMUNITY -> JunoCommercialRelevance.LOW
            else -> JunoCommercialRelevance.NONE
        }
        val state = when {
            // CLOSED is never reopened here. Otherwise any ESCALATED interaction makes the state
            // ESCALATED until it is resolved.
            rel.relationshipState == JunoRelationshipState.CLOSED -> JunoRelationshipState.CLOSED
            own.any { it.responseStatus == JunoInteractionResponseStatus.ESCALATED } -> JunoRelationshipState.ESCALATED
            dormant -> JunoRelationshipState.DORMANT
            else -> JunoRelationshipState.ACTIVE
        }
        // Old topics come first, then class names other than GENERAL_ENGAGEMENT; once 12 topics
        // are held, new ones are dropped.
        return rel.copy(
            firstInteractionAt = own.firstOrNull()?.occurredAt ?: rel.firstInteractionAt,
            latestInteractionAt = latest,
            interactionCount = own.size,
            relationshipStrength = strength,
            strengthScore = score,
            sentimentTrend = trend,
            commercialRelevance = relevance,
            unresolvedCount = unresolved,
            importantTopics = (rel.importantTopics + own.map { it.classification.name }.filter { it != JunoInteractionClassification.GENERAL_ENGAGEMENT.name }).distinct().take(12),
            relationshipState = state,
        )
    }

    // Holds the output of assess, which the detail view, consult, the tools and the brief all
    // share.
    private class Assessment(val summary: String, val nextAction: String, val facts: List<String>, val inferences: List<String>, val recommendations: List<String>, val evidenceRefs: List<String>)

    // Uses the relationship's stored counters and bands, so it reflects the last saved recompute;
    // only the latest interaction and the open signals are read from the lists.
    private fun assess(rel: JunoRelationshipDto, timeline: List<JunoInteractionDto>, signals: List<JunoCommunitySignalDto>): Assessment {
        val latest = timeline.maxByOrNull { it.occurredAt }
        val openSignals = signals.filter { it.status != JunoSignalStatus.RESOLVED }
        val facts = listOfNotNull(
            "${rel.personName}${rel.organisationName?.let { " ($it)" } ?: ""} is a ${rel.relationshipType} relationship with ${rel.interactionCount} recorded interaction(s).",
            latest?.let { "Latest interaction ${it.occurredAt} via ${it.channel}: ${it.classification}, response ${it.responseStatus}." },
            "${rel.unresolvedCount} interaction(s) unresolved; ${openSignals.size} open signal(s).",
        )
        val inferences = listOf(
            "Strength ${rel.relationshipStrength} (score ${rel.strengthScore}) with ${rel.sentimentTrend} sentiment trend (inference from recorded interactions).",
            "Commercial relevance ${rel.commercialRelevance}.",
        )
        /**
         * A non-blank openAction always wins. Otherwise the first matching condition sets the
         * action: at risk, then unresolved drafts, then high relevance, then dormant, else no
         * action.
         */
        val nextAction = rel.openAction?.takeIf { it.isNotBlank() } ?: when {
            rel.relationshipStrength == JunoRelationshipStrength.AT_RISK -> "Founder to review open risk signals and contact ${rel.personName} personally."
            rel.unresolvedCount > 0 -> "Approve or revise the ${rel.unresolvedCount} pending draft(s) for ${rel.personName}."
            rel.commercialRelevance == JunoCommercialRelevance.HIGH -> "Confirm RHYS has picked up the commercial signal from ${rel.personName}."
            rel.relationshipStrength == JunoRelationshipStrength.DORMANT -> "Consider a founder-approved check-in with ${rel.personName}."
            else -> "No action required; keep recording interactions."
        }
        /**
         * The next action leads the recommendations, followed by each open signal's
         * recommendation, deduplicated.
         */
        val recommendations = listOf(nextAction) + openSignals.map { it.recommendation }
        return Assessment(
            summary = "${rel.personName}: ${rel.relationshipStrength}, ${rel.relationshipState}, ${rel.unresolvedCount} unresolved.",
            nextAction = nextAction,
            facts = facts,
            inferences = inferences,
            recommendations = recommendations.distinct(),
            evidenceRefs = listOf("relationship:${rel.relationshipId}") + timeline.map { "interaction:${it.interactionId}" } + openSignals.map { "signal:${it.signalId}" },
        )
    }

    // Counts over the loaded lists. The 30-day window is measured from the injected clock, and
    // ACKNOWLEDGED handoffs count as open alongside OPEN ones.
    private fun overview(data: TenantData): JunoRelationshipOverviewMetricsDto {
        val cutoff = clock().minus(30, ChronoUnit.DAYS)
        return JunoRelationshipOverviewMetricsDto(
            totalRelationships = data.relationships.size,
            strongRelationships = data.relationships.count { it.relationshipStrength in STRONG_BANDS },
            atRiskRelationships = data.relationships.count { it.relationshipStrength == JunoRelationshipStrength.AT_RISK },
            dormantRelationships = data.relationships.count { it.relationshipStrength == JunoRelationshipStrength.DORMANT },
            totalPeople = data.people.size,
            totalOrganisations = data.organisations.size,
            interactionsLast30Days = data.interactions.count { Instant.parse(it.occurredAt).isAfter(cutoff) },
            pendingFounderReview = data.interactions.count { it.responseStatus == JunoInteractionResponseStatus.PENDING_FOUNDER_REVIEW },
            openSignals = data.signals.count { it.status != JunoSignalStatus.RESOLVED },
            openHandoffs = data.handoffs.count { it.status == JunoHandoffStatus.OPEN || it.status == JunoHandoffStatus.ACKNOWLEDGED },
        )
    }

    // The brief covers the tenant's most significant commercial relationship, or states that none exists.
    private fun eclBrief(data: TenantData): JunoEclRelationshipBriefDto {
        // Prefers the highest-scoring relationship that has a commercial account, then the
        // highest-scoring relationship of any kind; with none at all, it returns a fixed brief
        // marked not present.
        val rel = data.relationships.filter { it.commercialAccountId != null }.maxByOrNull { it.strengthScore }
            ?: data.relationships.maxByOrNull { it.strengthScore }
            ?: return JunoEclRelationshipBriefDto(
                relationshipPresent = false, relationshipStrength = "NONE", sentimentTrend = "NONE", interactionCount = 0,
                latestInteractionSummary = "No relationship interactions recorded.", commercialSignals = emptyList(),
                recommendedNextAction = "Record the first verified interaction.", handoffStatus = "NONE",
                facts = listOf("0 relationships recorded."), inferences = emptyList(), recommendations = emptyList(), evidenceRefs = emptyList(),
            )
        val timeline = data.interactions.filter { it.relationshipId == rel.relationshipId }
        val a = assess(rel, timeline, data.signals.filter { it.relationshipId == rel.relationshipId })
        val handoffs = data.handoffs.filter { it.relationshipId == rel.relationshipId }
        // handoffStatus is the newest handoff written as "TARGET:STATUS", such as "RHYS:OPEN", or
        // NONE when there is none. Interaction summaries are cut to 280 and 120 characters.
        return JunoEclRelationshipBriefDto(
            relationshipPresent = true,
            eclCommercialAccountId = rel.commercialAccountId,
            organisationId = rel.organisationId,
            organisationName = rel.organisationName,
            primaryStakeholderId = rel.personId,
            primaryStakeholderName = rel.personName,
            relationshipId = rel.relationshipId,
            relationshipStrength = rel.relationshipStrength.name,
            sentimentTrend = rel.sentimentTrend.name,
            interactionCount = rel.interactionCount,
            latestInteractionSummary = timeline.maxByOrNull { it.occurredAt }?.contentSummary?.take(280) ?: "No interactions recorded.",
            commercialSignals = timeline.filter { it.classification in COMMERCIAL_CLASSES }.map { "${it.classification}: ${it.contentSummary.take(120)}" },
            recommendedNextAction = a.nextAction,
            handoffStatus = handoffs.maxByOrNull { it.createdAt }?.let { "${it.targetExecutive.uppercase(Locale.ROOT)}:${it.status}" } ?: "NONE",
            facts = a.facts,
            inferences = a.inferences,
            recommendations = a.recommendations,
            evidenceRefs = a.evidenceRefs,
        )
    }

    // Reads every run row for the tenant and mode, newest completed first. The total counts them
    // all, and only the first 20 are decoded.
    private fun observability(tenant: String, mode: JunoDataMode): JunoExecutiveObservabilityDto {
        val runs = database.queryList("SELECT run_json FROM juno_executive_run WHERE tenant_id = ? AND data_mode = ? ORDER BY completed_at DESC", listOf(tenant, mode.name)) {
            it.getString(1)
        }
        return JunoExecutiveObservabilityDto(
            totalRunsRecorded = runs.size,
            recentRuns = runs.take(20).map { json.decodeFromString(JunoExecutiveRunDto.serializer(), it) },
        )
    }

    // Signals exist only for classes in SIGNAL_BY_CLASS. Reputation risk is CRITICAL, complaint
    // and churn are HIGH, positive feedback is LOW advocacy, and the commercial classes are
    // MEDIUM. The title is built from the type: PURCHASE_SIGNAL gives "purchase signal from"
    // followed by the person's name.
    private fun signalFor(interaction: JunoInteractionDto, analysis: JunoClassificationAnalysisDto, rel: JunoRelationshipDto): JunoCommunitySignalDto? {
        val type = SIGNAL_BY_CLASS[analysis.classification] ?: return null
        val (category, severity) = when (analysis.classification) {
            JunoInteractionClassification.REPUTATION_RISK -> JunoSignalCategory.REPUTATION to JunoSignalSeverity.CRITICAL
            JunoInteractionClassification.COMPLAINT, JunoInteractionClassification.CHURN_RISK -> JunoSignalCategory.RELATIONSHIP_RISK to JunoSignalSeverity.HIGH
            JunoInteractionClassification.FEEDBACK_POSITIVE -> JunoSignalCategory.ADVOCACY to JunoSignalSeverity.LOW
            else -> JunoSignalCategory.COMMERCIAL to JunoSignalSeverity.MEDIUM
        }
        return JunoCommunitySignalDto(
            signalId = "juno-sig-${UUID.randomUUID().toString().take(12)}",
            tenantId = interaction.tenantId,
            entityType = "RELATIONSHIP",
            entityId = rel.relationshipId,
            entityName = rel.personName,
            relationshipId = rel.relationshipId,
            interactionId = interaction.interactionId,
            signalCategory = category,
            signalType = type,
            severity = severity,
            confidence = analysis.classificationConfidence,
            title = "${type.name.replace('_', ' ').lowercase(Locale.ROOT)} from ${rel.personName}",
            summary = interaction.contentSummary.take(280),
            evidenceRefs = listOf("interaction:${interaction.interactionId}"),
            recommendation = analysis.responseReason,
            status = JunoSignalStatus.OPEN,
            dataClassification = interaction.dataClassification,
            detectedAt = interaction.occurredAt,
        )
    }

    // An automatic handoff reuses the interaction's ids, response reason, confidence and evidence,
    // and always starts OPEN; its callers pass only rhys or aria.
    private fun autoHandoff(interaction: JunoInteractionDto, target: String, category: String, actorId: String, now: String) {
        saveHandoff(
            JunoExecutiveHandoffDto(
                handoffId = "juno-ho-${UUID.randomUUID().toString().take(12)}",
                tenantId = interaction.tenantId,
                targetExecutive = target,
                relationshipId = interaction.relationshipId,
                personId = interaction.personId,
                personName = interaction.personName,
                organisationId = interaction.organisationId,
                organisationName = interaction.organisationName,
                commercialAccountId = interaction.commercialAccountId,
                opportunityId = interaction.opportunityId,
                interactionId = interaction.interactionId,
                handoffCategory = category,
                reason = interaction.responseReason,
                recommendedAction = if (target == "rhys") "Qualify the commercial signal; do not create an opportunity without discovery." else "Consider this feedback as growth and positioning evidence.",
                confidence = interaction.classificationConfidence,
                evidenceRefs = interaction.evidenceRefs,
                status = JunoHandoffStatus.OPEN,
                dataClassification = interaction.dataClassification,
                createdBy = actorId,
                createdAt = now,
            ),
        )
    }

    // RESPOND and FOUNDER_REVIEW both wait for the founder, which makes them unresolved and
    // counted in pendingFounderReview; escalations also count as unresolved.
    private fun responseStatusFor(decision: JunoResponseDecisionCategory): JunoInteractionResponseStatus = when (decision) {
        JunoResponseDecisionCategory.NO_RESPONSE -> JunoInteractionResponseStatus.NO_ACTION_NEEDED
        JunoResponseDecisionCategory.RESPOND, JunoResponseDecisionCategory.FOUNDER_REVIEW -> JunoInteractionResponseStatus.PENDING_FOUNDER_REVIEW
        JunoResponseDecisionCategory.ESCALATE, JunoResponseDecisionCategory.REPUTATION_ESCALATION -> JunoInteractionResponseStatus.ESCALATED
        JunoResponseDecisionCategory.COMMERCIAL_HANDOFF -> JunoInteractionResponseStatus.HANDED_OFF_TO_RHYS
        JunoResponseDecisionCategory.CUSTOMER_HANDOFF -> JunoInteractionResponseStatus.HANDED_OFF_TO_ARIA
    }

    // Matches an existing organisation by display name, ignoring case. An existing one keeps its
    // type and stage, takes a new account id only when one is given, and is saved again with a
    // fresh updatedAt. A new one starts at stage CUSTOMER when it has an account id, else EARLY.
    private fun resolveOrganisation(
        tenant: String, data: TenantData, name: String, type: JunoRelationshipEntityType, commercialAccountId: String?, mode: JunoDataMode, now: String,
    ): JunoOrganisationDto {
        val existing = data.organisations.firstOrNull { it.displayName.equals(name, ignoreCase = true) }
        val org = existing?.copy(commercialAccountId = commercialAccountId ?: existing.commercialAccountId, updatedAt = now) ?: JunoOrganisationDto(
            organisationId = "juno-org-${UUID.randomUUID().toString().take(12)}",
            tenantId = tenant,
            displayName = name,
            legalName = name,
            organisationType = type,
            relationshipStage = if (commercialAccountId != null) "CUSTOMER" else "EARLY",
            commercialAccountId = commercialAccountId,
            status = "ACTIVE",
            dataClassification = classificationOf(mode),
            sourceRef = "MANUAL_OPERATOR_ENTRY",
            createdAt = now,
            updatedAt = now,
        )
        save(ORGANISATION, org.organisationId, tenant, org.dataClassification, now, json.encodeToString(org))
        return org
    }

    private fun resolvePerson(
        tenant: String, data: TenantData, name: String, email: String?, handle: String?, roleTitle: String, org: JunoOrganisationDto?,
        type: JunoRelationshipEntityType, verified: Boolean, commercialAccountId: String?, actorId: String, mode: JunoDataMode, now: String,
    ): JunoPersonContactDto {
        // A blank email counts as none, so it neither matches a contact nor gets stored.
        val cleanEmail = email?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        // Email is the strongest key; otherwise the same name within the same organisation.
        val existing = data.people.firstOrNull { cleanEmail != null && it.email == cleanEmail }
            ?: data.people.firstOrNull { it.fullName.equals(name, ignoreCase = true) && it.organisationId == org?.organisationId }
        // The new status takes effect only for a new contact, or when the new confidence is not
        // lower than the stored one.
        val status = when {
            verified && commercialAccountId != null -> JunoContactResolutionStatus.LINKED_COMMERCIAL_CONTACT
            verified -> JunoContactResolutionStatus.VERIFIED_IDENTITY
            cleanEmail == null && handle != null -> JunoContactResolutionStatus.UNVERIFIED_EXTERNAL_HANDLE
            else -> JunoContactResolutionStatus.LOW_CONFIDENCE_SEPARATE
        }
        // Confidence is 0.95 with verified evidence, 0.6 with an email and 0.4 otherwise. Example:
        // a stored verified contact at 0.95, seen again with only an email at 0.6, keeps 0.95 and
        // its old status.
        val confidence = if (verified) 0.95 else if (cleanEmail != null) 0.6 else 0.4
        // An existing contact keeps its stored name, email and handle; only role, organisation,
        // confidence, status and updatedAt change, and a blank role keeps the old one.
        val person = existing?.copy(
            roleTitle = roleTitle.trim().ifEmpty { existing.roleTitle },
            organisationId = org?.organisationId ?: existing.organisationId,
            organisationName = org?.displayName ?: existing.organisationName,
            // Verification only ever raises confidence; an unverified repeat never downgrades a verified contact.
            identityConfidence = maxOf(existing.identityConfidence, confidence),
            resolutionStatus = if (existing.identityConfidence > confidence) existing.resolutionStatus else status,
            updatedAt = now,
        ) ?: JunoPersonContactDto(
            personId = "juno-per-${UUID.randomUUID().toString().take(12)}",
            tenantId = tenant,
            fullName = name,
            organisationId = org?.organisationId,
            organisationName = org?.displayName,
            roleTitle = roleTitle.trim().ifEmpty { "Stakeholder" },
            email = cleanEmail,
            externalHandle = handle,
            relationshipType = type,
            channelSource = "MANUAL_OPERATOR_ENTRY",
            identityConfidence = confidence,
            resolutionStatus = status,
            evidenceRefs = if (verified) listOf("identity-evidence:$actorId:$now") else emptyList(),
            status = "ACTIVE",
            dataClassification = classificationOf(mode),
            createdBy = actorId,
            createdAt = now,
            updatedAt = now,
        )
        // Saved on every call, even when nothing but updatedAt has changed.
        save(PERSON, person.personId, tenant, person.dataClassification, now, json.encodeToString(person))
        return person
    }

    // ── Persistence ──────────────────────────────────────────────────────────────────────────

    private class TenantData(
        val people: List<JunoPersonContactDto>,
        val organisations: List<JunoOrganisationDto>,
        val relationships: List<JunoRelationshipDto>,
        val interactions: List<JunoInteractionDto>,
        val signals: List<JunoCommunitySignalDto>,
        val handoffs: List<JunoExecutiveHandoffDto>,
    )

    // The common result of every tool branch, before it is copied into the response.
    private class ToolOutput(val summary: String, val facts: List<String>, val inferences: List<String>, val recommendations: List<String>, val payloadJson: String, val evidenceRefs: List<String>)

    // Table and column names are written into the SQL text, so they must stay the fixed constants
    // in the companion; every value is passed as a parameter.
    private class Table(val name: String, val idColumn: String, val timeColumn: String, val jsonColumn: String)

    // One query per table returns every row of the tenant in this mode's classification, decoded
    // from JSON; a row that fails to decode makes the whole load throw.
    private fun load(tenant: String, mode: JunoDataMode): TenantData {
        val classification = classificationOf(mode).name
        fun <T> rows(table: Table, serializer: KSerializer<T>): List<T> =
            database.queryList("SELECT ${table.jsonColumn} FROM ${table.name} WHERE tenant_id = ? AND data_classification = ?", listOf(tenant, classification)) {
                json.decodeFromString(serializer, it.getString(1))
            }
        return TenantData(
            people = rows(PERSON, JunoPersonContactDto.serializer()),
            organisations = rows(ORGANISATION, JunoOrganisationDto.serializer()),
            relationships = rows(RELATIONSHIP, JunoRelationshipDto.serializer()),
            interactions = rows(INTERACTION, JunoInteractionDto.serializer()),
            signals = rows(SIGNAL, JunoCommunitySignalDto.serializer()),
            handoffs = rows(HANDOFF, JunoExecutiveHandoffDto.serializer()),
        )
    }

    // Update-then-insert inside one transaction, keyed by id and tenant; the update also rewrites
    // data_classification and the time column.
    private fun save(table: Table, id: String, tenant: String, classification: JunoDataClassification, time: String, payload: String) {
        database.transaction {
            val updated = database.execute(
                "UPDATE ${table.name} SET ${table.jsonColumn} = ?, ${table.timeColumn} = ?, data_classification = ? WHERE ${table.idColumn} = ? AND tenant_id = ?",
                listOf(payload, time, classification.name, id, tenant),
            )
            if (updated == 0) {
                database.execute(
                    "INSERT INTO ${table.name} (${table.idColumn}, tenant_id, data_classification, ${table.timeColumn}, ${table.jsonColumn}) VALUES (?, ?, ?, ?, ?)",
                    listOf(id, tenant, classification.name, time, payload),
                )
            }
        }
    }

    // Handoffs use created_at as their time column, so re-saving a handoff keeps its creation
    // time.
    private fun saveHandoff(handoff: JunoExecutiveHandoffDto) =
        save(HANDOFF, handoff.handoffId, handoff.tenantId, handoff.dataClassification, handoff.createdAt, json.encodeToString(handoff))

    // Runs are appended with a fresh id and never updated. The duration is at least 1 ms, a
    // missing correlation id gets a generated one, and a blank actor is stored as "founder".
    private fun recordRun(
        tenant: String, mode: JunoDataMode, trigger: String, toolName: String?, data: TenantData, handoffsCreated: Int, outcome: String,
        actorId: String, correlationId: String?, summary: String, evidenceRefs: List<String>, startedAt: String, startedMs: Long,
    ): String {
        val run = JunoExecutiveRunDto(
            runId = "juno-run-${UUID.randomUUID().toString().take(12)}",
            tenantId = tenant,
            triggerType = trigger,
            toolName = toolName,
            dataMode = mode,
            relationshipsAnalysed = data.relationships.size,
            interactionsAnalysed = data.interactions.size,
            signalsDetected = data.signals.count { it.status != JunoSignalStatus.RESOLVED },
            handoffsCreated = handoffsCreated,
            decisionOutcome = outcome,
            approvalState = "NOT_REQUIRED_INTERNAL_ONLY",
            durationMs = maxOf(1L, System.currentTimeMillis() - startedMs),
            evidenceRefs = evidenceRefs,
            correlationId = correlationId ?: "juno-${UUID.randomUUID().toString().take(8)}",
            actorId = actorId.ifBlank { "founder" },
            summary = summary,
            startedAt = startedAt,
            completedAt = clock().toString(),
        )
        database.execute(
            "INSERT INTO juno_executive_run (run_id, tenant_id, data_mode, completed_at, run_json) VALUES (?, ?, ?, ?, ?)",
            listOf(run.runId, tenant, mode.name, run.completedAt, json.encodeToString(run)),
        )
        return run.runId
    }

    // The payload is a JSON map, and its SHA-256 hex is stored beside it, so the hash checks the
    // exact payload_json text. aggregateType is a column but not part of the hashed payload.
    private fun audit(tenant: String, eventType: String, aggregateType: String, aggregateId: String, actorId: String, now: String, detail: String = "") {
        val payload = json.encodeToString(mapOf("tenantId" to tenant, "eventType" to eventType, "aggregateId" to aggregateId, "actorId" to actorId, "detail" to detail, "occurredAt" to now))
        val hash = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        database.execute(
            "INSERT INTO commercial_audit_event (event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            listOf("juno-aud-${UUID.randomUUID().toString().take(12)}", tenant, eventType, aggregateType, aggregateId, payload, hash, now),
        )
    }

    // Returns the trimmed id, which must be 1 to 128 characters of letters, digits, '.', '_', ':'
    // or '-'. Example: "acme:nz-1" passes, while "acme corp" fails on the space.
    private fun requireValidTenant(tenantId: String): String {
        val tenant = tenantId.trim()
        if (tenant.isEmpty() || tenant.length > 128 || !TENANT_PATTERN.matches(tenant)) throw JunoValidationException("A valid tenantId is required")
        return tenant
    }

    // LIVE maps to LIVE; every other mode is stored and read as SYNTHETIC_TEST.
    private fun classificationOf(mode: JunoDataMode): JunoDataClassification =
        if (mode == JunoDataMode.LIVE) JunoDataClassification.LIVE else JunoDataClassification.SYNTHETIC_TEST

    private companion object {
        /**
         * People, organisations and relationships use updated_at as their time column, while
         * interactions, signals and handoffs use their event time, so re-saving an event keeps its
         * original time.
         */
        val PERSON = Table("juno_person", "person_id", "updated_at", "person_json")
        val ORGANISATION = Table("juno_organisation", "organisation_id", "updated_at", "organisation_json")
        val RELATIONSHIP = Table("juno_relationship", "relationship_id", "updated_at", "relationship_json")
        val INTERACTION = Table("juno_interaction", "interaction_id", "occurred_at", "interaction_json")
        val SIGNAL = Table("juno_signal", "signal_id", "detected_at", "signal_json")
        val HANDOFF = Table("juno_executive_handoff", "handoff_id", "created_at", "handoff_json")

        val TENANT_PATTERN = Regex("[A-Za-z0-9._:-]+")
        /**
         * The targets allowed for manual handoffs; automatic handoffs only go to rhys and aria.
         */
        val HANDOFF_TARGETS = listOf("rhys", "aria", "ezra", "calder")
        val STRONG_BANDS = setOf(JunoRelationshipStrength.STRONG, JunoRelationshipStrength.STRATEGIC)
        /**
         * The states counted as unresolved and cleared when markResolved is set.
         */
        val OPEN_RESPONSE_STATES = setOf(JunoInteractionResponseStatus.PENDING_FOUNDER_REVIEW, JunoInteractionResponseStatus.ESCALATED)
        /**
         * The classes that lead to COMMERCIAL_HANDOFF, HIGH relevance and the brief's commercial
         * signals.
         */
        val COMMERCIAL_CLASSES = setOf(
            JunoInteractionClassification.PURCHASE_SIGNAL, JunoInteractionClassification.ASSESSMENT_INTEREST,
            JunoInteractionClassification.EXPANSION_SIGNAL, JunoInteractionClassification.PARTNERSHIP_INTEREST,
            JunoInteractionClassification.COMMERCIAL_INTEREST,
        )
        /**
         * The classes whose signal type classify reports as a reputation signal.
         */
        val RISK_CLASSES = setOf(JunoInteractionClassification.REPUTATION_RISK, JunoInteractionClassification.COMPLAINT, JunoInteractionClassification.CHURN_RISK)

        // First matching rule wins, so risk outranks commercial intent and commercial intent outranks feedback.
        val CLASSIFICATION_RULES: List<Pair<JunoInteractionClassification, List<String>>> = listOf(
            JunoInteractionClassification.REPUTATION_RISK to listOf("lawsuit", "legal action", "journalist", "reporter", "media inquiry", "scam", "fraud", "public complaint"),
            JunoInteractionClassification.COMPLAINT to listOf("complain", "unacceptable", "disappointed", "frustrat", "angry", "terrible"),
            JunoInteractionClassification.CHURN_RISK to listOf("cancel", "churn", "switching to", "not renew"),
            JunoInteractionClassification.PURCHASE_SIGNAL to listOf("buy", "purchase", "subscribe", "sign up", "quote", "pricing", "price"),
            JunoInteractionClassification.ASSESSMENT_INTEREST to listOf("assessment"),
            JunoInteractionClassification.EXPANSION_SIGNAL to listOf("expand", "additional seat", "more licence", "upgrade", "another entity"),
            JunoInteractionClassification.PARTNERSHIP_INTEREST to listOf("partner", "reseller", "collaborat"),
            JunoInteractionClassification.COMMERCIAL_INTEREST to listOf("proposal", "budget", "procure", "purchase order"),
            JunoInteractionClassification.SUPPORT_REQUEST to listOf("need help", "help me", "help with", "not working", "error", "support", "bug", "issue"),
            JunoInteractionClassification.FEEDBACK_NEGATIVE to listOf("confusing", "difficult", "too slow", "problem", "unclear"),
            JunoInteractionClassification.FEEDBACK_POSITIVE to listOf("great", "thank", "love", "helpful", "excellent", "impressed"),
            JunoInteractionClassification.INTRODUCTION to listOf("introduc", "connect you", "meet "),
            JunoInteractionClassification.FOLLOW_UP to listOf("follow up", "following up", "checking in"),
            JunoInteractionClassification.PRODUCT_INTEREST to listOf("demo", "how does", "feature", "calder", "soren", "product"),
        )
        /**
         * There is no entry for GENERAL_ENGAGEMENT, so that class gives UNKNOWN intent.
         */
        val INTENT_BY_CLASS = mapOf(
            JunoInteractionClassification.PURCHASE_SIGNAL to JunoInteractionIntent.BUY,
            JunoInteractionClassification.COMMERCIAL_INTEREST to JunoInteractionIntent.BUY,
            JunoInteractionClassification.ASSESSMENT_INTEREST to JunoInteractionIntent.EVALUATE,
            JunoInteractionClassification.PRODUCT_INTEREST to JunoInteractionIntent.EVALUATE,
            JunoInteractionClassification.EXPANSION_SIGNAL to JunoInteractionIntent.EXPAND,
            JunoInteractionClassification.PARTNERSHIP_INTEREST to JunoInteractionIntent.PARTNER,
            JunoInteractionClassification.SUPPORT_REQUEST to JunoInteractionIntent.GET_SUPPORT,
            JunoInteractionClassification.COMPLAINT to JunoInteractionIntent.COMPLAIN,
            JunoInteractionClassification.REPUTATION_RISK to JunoInteractionIntent.COMPLAIN,
            JunoInteractionClassification.CHURN_RISK to JunoInteractionIntent.DISENGAGE,
            JunoInteractionClassification.INTRODUCTION to JunoInteractionIntent.CONNECT,
            JunoInteractionClassification.FOLLOW_UP to JunoInteractionIntent.CONNECT,
            JunoInteractionClassification.QUESTION to JunoInteractionIntent.LEARN,
            JunoInteractionClassification.FEEDBACK_POSITIVE to JunoInteractionIntent.LEARN,
            JunoInteractionClassification.FEEDBACK_NEGATIVE to JunoInteractionIntent.LEARN,
        )
        /**
         * The classes that create a signal when an interaction is recorded. COMMERCIAL_INTEREST is
         * a commercial class with no entry here, so it gets a RHYS handoff but no signal.
         */
        val SIGNAL_BY_CLASS = mapOf(
            JunoInteractionClassification.REPUTATION_RISK to JunoSignalType.PUBLIC_REPUTATION_RISK,
            JunoInteractionClassification.COMPLAINT to JunoSignalType.UNRESOLVED_COMPLAINT,
            JunoInteractionClassification.CHURN_RISK to JunoSignalType.CUSTOMER_FRUSTRATION,
            JunoInteractionClassification.PURCHASE_SIGNAL to JunoSignalType.PURCHASE_SIGNAL,
            JunoInteractionClassification.ASSESSMENT_INTEREST to JunoSignalType.ASSESSMENT_INTEREST,
            JunoInteractionClassification.EXPANSION_SIGNAL to JunoSignalType.EXPANSION_SIGNAL,
            JunoInteractionClassification.PARTNERSHIP_INTEREST to JunoSignalType.PARTNERSHIP_INTEREST,
            JunoInteractionClassification.FEEDBACK_POSITIVE to JunoSignalType.POSITIVE_REFERENCE_SIGNAL,
        )
        /**
         * Positive words match from a word start and negative words match anywhere. Some words
         * also appear in CLASSIFICATION_RULES; "problem", for example, both sets FEEDBACK_NEGATIVE
         * and counts as negative.
         */
        val POSITIVE_WORDS = listOf("great", "thank", "love", "helpful", "excellent", "impressed", "clear", "useful")
        val NEGATIVE_WORDS = listOf("disappointed", "frustrat", "angry", "terrible", "unacceptable", "confusing", "problem", "not working", "cancel")
        /**
         * Any of these substrings, "discount" included, turns a class outside reputation,
         * complaint and churn into FOUNDER_REVIEW.
         */
        val LEGAL_WORDS = listOf("contract", "legal", "compliance", "liability", "indemnit", "discount")
    }
}
