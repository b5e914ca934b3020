package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyConsultation
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.FounderDecisionState
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Governed company workspace service.
 *
 * Exceptional API behaviour:
 *  - IllegalArgumentException: invalid input or an unknown domain.
 *  - CompanyOperatingDenied: material finance is not routed to an executive.
 */
class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val clock: () -> Instant,
    private val json: Json,
) {
   
    private fun decisionConsultation(context: HqAccessContext, mode: CompanyDataMode, decisionId: String, question: String): CompanyConsultation {
        require(decisionId.isNotBlank()) { "A recorded decision reference is required" }
        SecretScrubGuard.requireClear(decisionId)
        val events = repository.events(context.tenantId, mode)
        // indexOfLast picks the newest record for this decisionId, so a decision recorded several
        // times is reported by its latest status and outcome; a missing id leaves -1 and fails the
        // next check.
        val decisionIndex = events.indexOfLast { (it.payload as? CompanyOperatingPayload.Decision)?.decisionId == decisionId }
        require(decisionIndex >= 0) { "Decision not found in this tenant and mode" }
        val recordedEvent = events[decisionIndex]
        val decision = recordedEvent.payload as CompanyOperatingPayload.Decision
        // Versions are taken only up to and including the latest record, giving every recorded
        // state of this decision in ledger order.
        val decisionVersions = events.take(decisionIndex + 1).filter { (it.payload as? CompanyOperatingPayload.Decision)?.decisionId == decisionId }
        // Later events are narrowed to the decision's objective when it has one; a decision with a
        // null objectiveId keeps every later event company-wide.
        val subsequentEvents = events.drop(decisionIndex + 1)
            .filter { recordedEvent.objectiveId == null || it.objectiveId == recordedEvent.objectiveId }
        // This local shadows the access context, so tenant lookups must happen before this line.
        // Only the latest 20 later events are kept, matching the count shown in the facts.
        val context = decisionVersions + subsequentEvents.takeLast(20)
        // Every event that feeds facts or evidence is checked in serialized form first, so one
        // flagged event rejects the whole consultation rather than being dropped.
        context.forEach { SecretScrubGuard.requireClear(json.encodeToString(CompanyOperatingEvent.serializer(), it)) }
        // The facts report the full count of later events but list at most 20, keeping the total
        // visible when the list is cut short.
        val facts = listOf(
            "Recorded decision ${decision.decisionId}: ${decision.question}. Why needed: ${decision.whyNeeded}.",
            "Recommendation by ${decision.ownerExecutive.uppercase()}: ${decision.recommendation}.",
            "Evidence attached to this decision: ${decision.evidenceRefs.joinToString()}. Subsequent evidence is listed separately in the ledger.",
            "Latest recorded status: ${decision.status}; actor ${recordedEvent.actorId} at ${recordedEvent.createdAt}. Rationale: ${decision.outcome ?: "UNKNOWN: no decision outcome recorded"}.",
            "Recorded versions: ${decisionVersions.joinToString { "${it.createdAt} ${(it.payload as? CompanyOperatingPayload.Decision)?.status}" }}.",
            "Subsequent records in ${recordedEvent.objectiveId ?: "company-wide scope"}: ${subsequentEvents.size}; showing at most the latest 20. Sequence establishes recording order, not causation or successful execution.",
        ) + subsequentEvents.takeLast(20).map { "${it.createdAt} [${it.eventId}]: ${memorySummary(it)}" }
        // Only a decision still PENDING is passed back as open; any other status gives an empty
        // list. Evidence is gathered from all kept events with duplicates removed.
        return CompanyConsultation(
            question,
            emptyList(),
            facts,
            emptyList(),
            listOf("Recorded proposal risk, not a fresh assessment: ${decision.risk}", "Recorded decisions and later events are not proof that an action was executed successfully."),
            listOf("Review the retained evidence and use the owning executive's current governed workflow before taking action."),
            listOf(decision).filter { it.status == FounderDecisionState.PENDING },
            context.flatMap { Companion.evidence(it.payload) }.distinct(),
            clock(),
        )
    }

    /**
     * The when covers every payload type, so adding a CompanyOperatingPayload subtype breaks
     * compilation here until it gets a summary.
     */
    private fun memorySummary(event: CompanyOperatingEvent): String = when (val payload = event.payload) {
        is CompanyOperatingPayload.Decision -> "${payload.decisionId}: ${payload.status}; ${payload.outcome ?: "outcome UNKNOWN"}"
        is CompanyOperatingPayload.Conflict -> "${payload.issue}; ${payload.resolution ?: "unresolved"}"
        is CompanyOperatingPayload.Dependency -> "${payload.fromExecutive} ${payload.dependencyKind} ${payload.toExecutive}; satisfied=${payload.satisfied}; ${payload.reason}"
        is CompanyOperatingPayload.Handoff -> "${payload.sourceExecutive} -> ${payload.targetExecutive}: ${payload.status}; ${payload.outcome ?: payload.reason}"
        is CompanyOperatingPayload.History -> "${payload.historicalId}: ${payload.state}; ${payload.reason}"
        is CompanyOperatingPayload.Readiness -> "${payload.executiveId}: readiness evidence recorded for ${payload.proof.sourceCommit}, not independent acceptance"
        is CompanyOperatingPayload.Prioritisation -> "Evidence-backed priority factors recorded for ${event.objectiveId}"
        is CompanyOperatingPayload.Review -> "Recorded review ${payload.periodStart} to ${payload.periodEnd}"
        is CompanyOperatingPayload.NativeActivity -> "${if (payload.firstObservation) "First observed source state, not a newly created issue" else "Observed source state changed"}: ${payload.summary}; source updated ${payload.sourceUpdatedAt}; source actor UNKNOWN"
    }

    /** Maps a company domain to its owning executive; finance and unknown domains are rejected. */
    fun route(domain: String): String = when (domain.trim().uppercase()) {
        "STRATEGY", "COORDINATION", "OPERATIONS" -> "colter"
        "ENGINEERING", "TECHNOLOGY" -> "axiom"
        "SECURITY" -> "soren"
        "RESEARCH", "INTELLIGENCE" -> "orion"
        "COMMUNITY", "RELATIONSHIPS" -> "juno"
        "BRAND" -> "ezra"
        "SALES", "REVENUE" -> "rhys"
        "GROWTH" -> "aria"
        "FINANCE" -> throw CompanyOperatingDenied("CALDER_FINANCIAL_REASONING_REMEDIATION: material finance remains founder-held")
        else -> throw IllegalArgumentException("Unknown company domain")
    }

    /**
     * Repeating a call with the same tenant, mode and key returns the stored objective instead of
     * making a second one.
     */
    fun createObjective(context: HqAccessContext, mode: CompanyDataMode, key: String, title: String, description: String, businessOutcome: String, domain: String, supportingDomains: Set<String>, evidenceRefs: List<String>): CompanyObjective = audited(context, mode, "OBJECTIVE_CREATE") {
        requireOperator(context)
        // The key is capped at 128 characters because it goes into both the objective id hash and
        // the review cadence id.
        require(key.isNotBlank() && key.length <= 128) { "An idempotency key is required" }
        require(title.isNotBlank() && description.isNotBlank() && businessOutcome.isNotBlank()) { "Objective outcome and context are required" }
        require(evidenceRefs.isNotEmpty()) { "Objectives require evidence" }
        // route throws for finance or unknown domains, so a bad primary or supporting domain stops
        // the call before anything is built or written.
        val primary = route(domain)
        // The primary owner is removed from the supporting set so one executive is never both
        // primary and supporting, e.g. STRATEGY primary with OPERATIONS supporting leaves no
        // supporting executives.
        val required = (supportingDomains.map { route(it) }.toSet() - primary)
        val now = clock()
        // The id is a hash of tenant, mode and key, so the same key gives a separate objective in
        // each tenant and in each mode.
        val objective = CompanyObjective(
            objectiveId = "CO-${Companion.hash("${context.tenantId}:${mode.name}:$key")}",
            title = title.trim(), description = description.trim(), objectiveType = CompanyScope.OPERATIONAL,
            founderId = context.human.userId, requiredExecutives = required + primary, primaryExecutive = primary,
            supportingExecutives = required, evidence = evidenceRefs.distinct(), expectedOutcome = listOf(businessOutcome.trim()),
            constraints = listOf("Stop at the owning executive's authority boundary; consequential actions stay governed."), priority = CompanyPriority.MEDIUM,
            budgetClass = CompanyBudgetClass.NO_COST, riskClass = CompanyRiskClass.NO_RISK, privacyClassification = CompanyPrivacyClassification.INTERNAL,
            status = CompanyObjectiveLifecycle.PROPOSED, idempotencyKey = key, reviewCadenceId = "company-$key", createdAt = now, updatedAt = now,
            organisationId = context.tenantId, mode = mode, businessOutcome = businessOutcome.trim(),
        )
        // The whole objective is checked in serialized form before the transaction, so flagged
        // text is never stored.
        SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), objective))
        coordination.transaction {
            // Lookup and insert share one transaction, so the check for an existing objective and
            // the write are done together.
            val existing = coordination.loadObjectiveForTenant(objective.objectiveId, context.tenantId)
            if (existing != null) {
                // A reused key must match the stored title, description, outcome, domains and
                // evidence; any difference is rejected instead of overwriting the stored
                // objective.
                require(existing.title == objective.title && existing.description == objective.description && existing.businessOutcome == objective.businessOutcome && existing.requiredDomains == objective.requiredDomains && existing.evidence == objective.evidence) { "Idempotency key was reused for a different objective" }
                existing
            } else {
                // Owner registration is checked only for new objectives; a matching replay returns
                // the stored one without checking again.
                require((required + primary).all { executives.loadInstance(it) != null }) { "Objective owners must be registered" }
                coordination.upsertObjective(objective)
                objective
            }
        }
    }

}
