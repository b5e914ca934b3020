/*
 * Routes a free-text objective to executives and records the resulting work. classify scores the
 * lowercased text against per-executive keyword weights and detects explicit or whole-team
 * requests. select turns those scores into a lead and an ordered contributor list. submitObjective
 * runs both steps, checks that the chosen executives are registered and pass the routing guard,
 * then writes the objective, one assignment and one queued work item per executive inside a single
 * coordination transaction. A repeat call with the same tenant and idempotency key hashes to the
 * same objective id, and the plan is rebuilt from the stored records instead of being written
 * again.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveInstance
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus

import java.security.MessageDigest

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * COLTER — the operational brain.
 *
 * Takes every inbound objective and transforms it through four
 * deterministic stages:
 *
 *   1. **Classify** — extract domain-relevant capability signals,
 *      company scope, priority, budget class, and risk class from
 *      the objective title + description.
 *   2. **Select** — rank the executives by domain capability,
 *      apply the materiality threshold, designate a lead.
 *   3. **Decompose** — break the objective into per-executive
 *      assignments + work items inside one coordination transaction.
 *   4. **Assign** — create WorkItems with appropriate kinds,
 *      priorities, budgets, and evidence requirements.
 *
 * All stages fail-closed: any branch with missing inputs or
 * missing domain signals throws rather than dropping work.
 */
class ColterOperatingService(
    private val coordinationService: CompanyCoordinationService,
    private val executiveRepository: ExecutiveRepository,
    private val coordinationRepository: CompanyCoordinationRepository,
    private val modelRoutingService: ModelRoutingService? = null,
    private val executiveRoutingGuard: (executiveId: String) -> Unit = {},
) {

    // ─── Domain capability matrix ──────────────────────────────────────
    // Each executive scores against domain tags. The objective text is
    // lowercased before comparison.
    private data class CapabilityWeight(val term: String, val weight: Int)

    // Keys are the executive ids, and this key set also defines who can be named explicitly or
    // included by a whole-team request. Terms are matched as substrings, so overlapping terms add
    // up. "pricing experiment" scores rhys 13 and also gives calder 8 for "pricing". "company
    // strategy" also contains "company" and "strategy", so it gives colter 60 + 8 + 7 = 75.
    // "security" counts for both axiom (6) and soren (10).
    private val capabilityMatrix: Map<String, List<CapabilityWeight>> = mapOf(
        "axiom" to listOf(
            CapabilityWeight("architecture", 10), CapabilityWeight("technology", 10),
            CapabilityWeight("platform", 9), CapabilityWeight("engineering", 9),
            CapabilityWeight("code", 8), CapabilityWeight("system", 7),
            CapabilityWeight("infrastructure", 8), CapabilityWeight("security", 6),
            CapabilityWeight("build", 6), CapabilityWeight("deploy", 6),
        ),
        "calder" to listOf(
            CapabilityWeight("finance", 10), CapabilityWeight("financial", 10),
            CapabilityWeight("cost", 9), CapabilityWeight("pricing", 8),
            CapabilityWeight("budget", 9), CapabilityWeight("revenue model", 7),
            CapabilityWeight("cash", 8), CapabilityWeight("payment", 7),
            CapabilityWeight("unit economics", 8), CapabilityWeight("forecast", 7),
        ),
        "orion" to listOf(
            CapabilityWeight("research", 10), CapabilityWeight("market", 9),
            CapabilityWeight("competitor", 9), CapabilityWeight("intelligence", 10),
            CapabilityWeight("analysis", 7), CapabilityWeight("trend", 8),
            CapabilityWeight("briefing", 7), CapabilityWeight("market opportunity", 8),
            CapabilityWeight("competitive opportunity", 8), CapabilityWeight("customer research", 8), CapabilityWeight("evidence", 5),
        ),
        "rhys" to listOf(
            CapabilityWeight("sales", 10), CapabilityWeight("pipeline", 10),
            CapabilityWeight("commercial opportunity", 10), CapabilityWeight("commercial opportunities", 10),
            CapabilityWeight("opportunity qualification", 10), CapabilityWeight("qualify", 9),
            CapabilityWeight("qualification", 9), CapabilityWeight("deal", 8),
            CapabilityWeight("prospect", 8), CapabilityWeight("account", 7),
            CapabilityWeight("revenue strategy", 9), CapabilityWeight("revenue risk", 9),
            CapabilityWeight("sales action", 8), CapabilityWeight("outreach", 7),
            CapabilityWeight("commercial", 6), CapabilityWeight("pricing experiment", 13),
        ),
        "ezra" to listOf(
            CapabilityWeight("brand", 10), CapabilityWeight("positioning", 9),
            CapabilityWeight("message", 8), CapabilityWeight("category", 8),
            CapabilityWeight("naming", 7), CapabilityWeight("claim", 7),
            CapabilityWeight("voice", 6), CapabilityWeight("product truth", 7),
            CapabilityWeight("language", 6), CapabilityWeight("story", 6),
        ),
        "aria" to listOf(
            CapabilityWeight("growth", 10), CapabilityWeight("north star", 9),
            CapabilityWeight("journey", 7), CapabilityWeight("retention", 8),
            CapabilityWeight("activation", 8), CapabilityWeight("funnel", 7),
            CapabilityWeight("growth model", 9), CapabilityWeight("conversion", 6),
            CapabilityWeight("onboarding", 7), CapabilityWeight("expansion", 6),
        ),
        "juno" to listOf(
            CapabilityWeight("community", 10), CapabilityWeight("ecosystem", 8),
            CapabilityWeight("member", 8), CapabilityWeight("feedback", 7),
            CapabilityWeight("lifecycle", 6), CapabilityWeight("health", 6),
            CapabilityWeight("listening", 7), CapabilityWeight("advocacy", 6),
            CapabilityWeight("forum", 6), CapabilityWeight("community value", 7),
            CapabilityWeight("customer experience", 10), CapabilityWeight("customer friction", 10), CapabilityWeight("customer trust", 8),
        ),
        "soren" to listOf(
            CapabilityWeight("security", 10), CapabilityWeight("cybersecurity", 10),
            CapabilityWeight("assurance", 9), CapabilityWeight("governance", 8),
            CapabilityWeight("risk", 8), CapabilityWeight("control", 8),
            CapabilityWeight("vulnerability", 9), CapabilityWeight("penetration test", 10),
            CapabilityWeight("remediation", 8), CapabilityWeight("incident", 8),
            CapabilityWeight("compliance", 7), CapabilityWeight("ai safety", 9),
        ),
        "colter" to listOf(
            CapabilityWeight("company strategy", 60), CapabilityWeight("company-wide", 50),
            CapabilityWeight("strategy", 8), CapabilityWeight("company", 7),
            CapabilityWeight("coordination", 9), CapabilityWeight("direction", 7),
            CapabilityWeight("priority", 6), CapabilityWeight("vision", 7),
            CapabilityWeight("decide", 6), CapabilityWeight("conflict", 7),
        ),
    )

    // Any match adds every executive in the matrix to the explicit requests. For example, "assign
    // all of the executives" matches the first pattern and "every executive should" matches the
    // second. The patterns run against the lowercased text, so they only need lowercase literals.
    private val allExecutiveScopePatterns = listOf(
        Regex("""\b(?:assign|coordinate|include|involve)\s+(?:all(?:\s+of)?\s+(?:the\s+)?executives|(?:the\s+)?(?:entire|full|whole)\s+executive\s+team)\b"""),
        Regex("""\b(?:all(?:\s+of)?\s+(?:the\s+)?executives|every\s+executive|(?:the\s+)?(?:entire|full|whole)\s+executive\s+team)\s+(?:must|should|will|contribute|participate)\b"""),
        Regex("""\bacross\s+(?:all|every)\s+executive\s+domains?\b"""),
        Regex("""\b(?:review|cover|coordinate)\s+(?:all|every)\s+executive\s+domains?\b"""),
    )

    // Builds one regex per executive id, with the id escaped. It matches phrasings such as "ask
    // orion", "use calder as", "rhys:" anywhere in the text, or "ezra leads". A match only marks
    // the executive as requested; it adds no capability weight.
    private val explicitExecutivePatterns = capabilityMatrix.keys.associateWith { executiveId ->
        val id = Regex.escape(executiveId)
        Regex("""\b(?:assign|ask|include|involve)\s+(?:executive\s+)?$id\b|\b(?:use|with)\s+$id\s+as\b|\b$id\s*:\s*|\b$id\s+(?:leads?|owns?|reviews?|supports?|contributes?|should|must|will)\b""")
    }

    // ─── Roster ────────────────────────────────────────────────────────
    // Source of truth: [CanonicalExecutiveCatalogue]

    private val roster: Map<String, Pair<String, String>> =
        CanonicalExecutiveCatalogue.roster
            .associate { it.id to (it.name to it.title) }

    // ─── Output types ──────────────────────────────────────────────────

    data class Classification(
        val signals: Map<String, Int>,            // executiveId → score
        val matchedTerms: Map<String, List<String>>, // executiveId → terms
        val scope: CompanyScope,
        val priority: CompanyPriority,
        val budgetClass: CompanyBudgetClass,
        val riskClass: CompanyRiskClass,
        val explicitlyRequestedExecutives: Set<String> = emptySet(),
    )

    // perExecutive maps every scored executive, not just the selected ones, to its score and
    // matched terms.
    data class Selection(
        val lead: String,
        val leadScore: Int,
        val leadCapabilities: List<String>,
        val contributors: List<String>,
        val perExecutive: Map<String, Pair<Int, List<String>>>,
    ) {
        /**
         * After submitObjective, contributors holds only executives with a registered instance, so
         * this reflects who actually received work.
         */
        val isMultiExecutive: Boolean get() = contributors.isNotEmpty()
    }

    // There is one entry per created work item, and workItemId is the same string stored as the
    // WorkItem id.
    data class DecomposedWork(
        val executiveId: String,
        val title: String,
        val kind: WorkItemKind,
        val priority: Int,
        val workItemId: String,
    )

    // createdAt is the submission time for a fresh plan and the objective's updatedAt for a
    // rebuilt one.
    data class RoutingPlan(
        val objectiveId: String,
        val title: String,
        val classification: Classification,
        val selection: Selection,
        val decomposition: List<DecomposedWork>,
        val createdAt: Instant,
    )

    // Thrown before any coordination write when the selected lead has no executive instance.
    class UnregisteredLeadException(executiveId: String) : RuntimeException(
        "COLTER routing failed closed: lead executive '$executiveId' is not registered",
    )

    // Lists only executives that were explicitly requested yet lack an instance; ids are sorted so
    // the message is stable.
    class UnregisteredContributorException(executiveIds: List<String>) : RuntimeException(
        "COLTER routing failed closed: explicitly requested executive(s) ${executiveIds.sorted().joinToString()} are not registered",
    )

    // The guard signals a refusal by throwing. The default guard does nothing, so routing is
    // refused only when a supplied guard throws.
    fun requireRoutingAllowed(executiveId: String) {
        executiveRoutingGuard(executiveId)
    }

    // ─── Classification ────────────────────────────────────────────────

    fun classify(
        text: String,
        preferredPriority: CompanyPriority? = null,
    ): Classification {
        // Every term, pattern and keyword check below runs against this one lowercased copy.
        val lower = text.lowercase()
        val signals = mutableMapOf<String, Int>()
        val matchedTerms = mutableMapOf<String, MutableList<String>>()

        // Executives with no matched term never enter signals, so every score taken from the
        // matrix is positive.
        for ((execId, weights) in capabilityMatrix) {
            var score = 0
            val terms = mutableListOf<String>()
            for (w in weights) {
                if (lower.contains(w.term)) {
                    score += w.weight
                    terms.add(w.term)
                }
            }
            if (score > 0) {
                signals[execId] = score
                matchedTerms[execId] = terms
            }
        }

        // This runs before explicit requests are considered. Text that only names an executive,
        // such as "ask orion to look", matches no term and still fails here.
        require(signals.isNotEmpty()) {
            "COLTER classification failed closed: no governing domain signal detected in objective. " +
            "Refine the objective so at least one executive mandate is relevant."
        }

        // Uses a mutable set so the whole-team patterns can add every matrix key below.
        val explicitlyRequestedExecutives = explicitExecutivePatterns
            .filterValues { it.containsMatchIn(lower) }
            .keys
            .toMutableSet()
        if (allExecutiveScopePatterns.any { it.containsMatchIn(lower) }) {
            explicitlyRequestedExecutives += capabilityMatrix.keys
        }
        // An explicitly requested executive with no term match gets score 1. One that already
        // scored keeps its score, but the marker string is still appended to its terms. For
        // example, "ezra leads" with no ezra terms gives ezra = 1.
        for (executiveId in explicitlyRequestedExecutives) {
            signals.putIfAbsent(executiveId, EXPLICIT_EXECUTIVE_SIGNAL_WEIGHT)
            matchedTerms.getOrPut(executiveId) { mutableListOf() } += EXPLICIT_EXECUTIVE_SCOPE_SIGNAL
        }

        // Scope: strategic if three or more domains are relevant or the text
        // mentions company or strategy
        val signalSize = signals.size
        // The count includes executives added by explicit requests, so a whole-team request (nine
        // keys) is always strategic. Text that matches only axiom and calder and contains neither
        // "company" nor "strategy" is operational.
        val scope = when {
            signalSize >= 3 -> CompanyScope.STRATEGIC
            lower.contains("company") || lower.contains("strategy") -> CompanyScope.STRATEGIC
            signalSize == 2 -> CompanyScope.OPERATIONAL
            else -> CompanyScope.TACTICAL
        }

        // A caller-supplied priority wins outright. Otherwise the first matching branch decides,
        // so text with both "urgent" and "low" is CRITICAL. Matching is by substring, like the
        // capability terms.
        val priority = preferredPriority ?: when {
            lower.contains("critical") || lower.contains("urgent") -> CompanyPriority.CRITICAL
            lower.contains("high") -> CompanyPriority.HIGH
            lower.contains("low") -> CompanyPriority.LOW
            scope == CompanyScope.STRATEGIC -> CompanyPriority.HIGH
            else -> CompanyPriority.MEDIUM
        }

        // The first match in this order wins. Text containing both "no cost" and "material" is
        // NO_COST, and text matching none of these is LOW_VALUE.
        val budgetClass = when {
            lower.contains("no cost") || lower.contains("zero capital") -> CompanyBudgetClass.NO_COST
            lower.contains("material") -> CompanyBudgetClass.MATERIAL
            lower.contains("moderate") -> CompanyBudgetClass.MODERATE_VALUE
            lower.contains("symbolic") -> CompanyBudgetClass.SYMBOLIC
            else -> CompanyBudgetClass.LOW_VALUE
        }

        // Any mention of "production" forces CRITICAL ahead of the explicit risk phrases. A
        // strategic scope without a risk phrase is MEDIUM.
        val riskClass = when {
            lower.contains("critical risk") || lower.contains("production") -> CompanyRiskClass.CRITICAL
            lower.contains("high risk") -> CompanyRiskClass.HIGH
            lower.contains("low risk") -> CompanyRiskClass.LOW
            scope == CompanyScope.STRATEGIC -> CompanyRiskClass.MEDIUM
            else -> CompanyRiskClass.LOW
        }

        // Explicit requests are returned so select can recognise whole-team scope and order
        // explicit contributors first.
        return Classification(signals, matchedTerms, scope, priority, budgetClass, riskClass, explicitlyRequestedExecutives)
    }

    // ─── Selection ─────────────────────────────────────────────────────

    /**
     * Select lead + contributing executives.
     *
     * Rules:
     * - Requests covering all executives are led by COLTER.
     * - Otherwise the strongest vertical executive leads, unless the scope is
     *   strategic and COLTER scores at least 1.25× the strongest vertical.
     * - Contributors are explicitly requested and preferred executives with a
     *   signal, plus executives scoring ≥ 60% of the reference score.
     */
    fun select(
        classification: Classification,
        preferredExecutives: List<String> = emptyList(),
    ): Selection {
        // Produces (id, (score, terms)) pairs, highest score first. The sort is stable and signals
        // is insertion-ordered, so ties keep matrix order, with explicit-only additions after the
        // term-matched executives.
        val sorted = classification.signals.entries
            .map { (id, score) -> id to (score to (classification.matchedTerms[id] ?: emptyList())) }
            .sortedByDescending { it.second.first }

        // classify never returns an empty signal map, but a Classification built elsewhere could,
        // so selection refuses it.
        require(sorted.isNotEmpty()) {
            "COLTER selection failed closed: no scored executives"
        }

        // The strongest non-colter executive and colter's own entry are kept apart, because colter
        // leads only under the rules below.
        val topVertical = sorted.firstOrNull { it.first != "colter" }
        val colter = sorted.firstOrNull { it.first == "colter" }
        // This is true when the whole-team patterns fired or when every matrix key was named
        // individually.
        val allExecutivesRequested = classification.explicitlyRequestedExecutives
            .containsAll(capabilityMatrix.keys)

        // Fail-closed lead selection. Full-team requests require the COLTER
        // coordinator; otherwise the strongest vertical owns execution and
        // COLTER owns company-wide coordination only when it is materially
        // more relevant.
        val colterClearlyLeads = classification.scope == CompanyScope.STRATEGIC &&
            colter != null &&
            topVertical != null &&
            colter.second.first >= topVertical.second.first * COLTER_LEAD_DOMINANCE_RATIO
        // A whole-team request needs colter in signals. classify always adds it, so a hand-built
        // Classification without colter throws here. Worked example with strategic scope: colter
        // 15 against axiom 12 leads, because 12 × 1.25 = 15; colter 14 would leave axiom leading.
        // If no vertical scored, colter leads if present, otherwise the top entry does.
        val leadCandidate = when {
            allExecutivesRequested -> colter
                ?: throw IllegalArgumentException(
                    "COLTER classification failed closed: all-executive scope requires the COLTER coordinator",
                )
            topVertical == null -> colter ?: sorted.first()
            colterClearlyLeads && colter != null -> colter
            else -> topVertical
        }
        // The lead's matched terms later drive the kind of its work item.
        val lead = leadCandidate.first
        val leadScore = leadCandidate.second.first
        val leadCaps = leadCandidate.second.second

        // Contributing executives: any with score ≥ 60% of the strongest
        // domain contribution (excluding the lead as self). Full-team coordination must not depend on
        // COLTER's exact orchestration score magnitude.
        val contributorReferenceScore = if (lead == "colter" && topVertical != null) {
            topVertical.second.first
        } else {
            leadScore
        }
        // The threshold uses the top vertical's score when colter leads, and the lead's own score
        // otherwise. With lead axiom at 20 the threshold is 12, so calder at 12 contributes and
        // orion at 11 does not. With colter leading at 75 and the top vertical at 10 the threshold
        // is 6, not 45.
        val inferredContributors = sorted
            .filter { it.first != lead }
            .filter { it.second.first > 0 }
            .filter { it.second.first >= contributorReferenceScore * CONTRIBUTOR_MATERIALITY_FRACTION }
            .map { it.first }

        // Explicit requests always have a signal after classify. Preferred executives are kept
        // only if the text already gave them a signal, so a preference with no signal is silently
        // dropped.
        val explicitContributors = classification.explicitlyRequestedExecutives
            .filter { it != lead && classification.signals.containsKey(it) }
        val preferred = preferredExecutives
            .filter { it != lead && classification.signals.containsKey(it) }
        // Explicit requests first, then preferences, then material contributors.
        val contributors = (explicitContributors + preferred + inferredContributors).distinct()

        // distinct above keeps first occurrences, so the contributor order is explicit requests,
        // then preferences, then inferred contributors.
        return Selection(
            lead = lead,
            leadScore = leadScore,
            leadCapabilities = leadCaps,
            contributors = contributors,
            perExecutive = sorted.associate { it.first to it.second },
        )
    }

    /**
     * Full pipeline: classify → select → decompose → execute.
     *
     * Deterministic and idempotent via stable objective IDs.
     */
    @Synchronized
    fun submitObjective(
        title: String,
        description: String,
        tenantId: String,
        requestedBy: String,
        idempotencyKey: String,
        preferredExecutives: List<String> = emptyList(),
        preferredPriority: CompanyPriority? = null,
    ): RoutingPlan {
        // All inputs are checked before any repository is read.
        require(title.isNotBlank()) { "objective title is blank" }
        require(description.isNotBlank()) { "objective description is blank" }
        require(tenantId.isNotBlank()) { "objective tenant id is blank" }
        require(requestedBy.isNotBlank()) { "objective requester is blank" }
        require(idempotencyKey.isNotBlank()) { "idempotency key is blank" }

        // The same tenant and key always hash to the same id. An existing objective is re-checked
        // against the guard for its stored lead and contributors, then answered from stored
        // records with no new writes.
        val objectiveId = objectiveIdFor(tenantId, idempotencyKey)
        coordinationRepository.loadObjectiveForTenant(objectiveId, tenantId)?.let { existing ->
            existing.contributingExecutives.plus(existing.leadExecutive).forEach(executiveRoutingGuard)
            return reconstructPlan(existing)
        }
        // An objective stored under this id form, "CO-" plus the first 20 characters of the key
        // uppercased, does not include the tenant. Finding one aborts with
        // CoordinationFailClosedException rather than creating a second objective.
        val legacyObjectiveId = "CO-" + idempotencyKey.take(20).uppercase()
        if (coordinationRepository.loadObjective(legacyObjectiveId) != null) {
            throw CoordinationFailClosedException(
                "legacy objective tenant ownership requires review before retry",
            )
        }

        // CLASSIFY
        val classification = classify(
            text = "$title $description",
            preferredPriority = preferredPriority,
        )

        // SELECT
        val selection = select(classification, preferredExecutives)
        // An unregistered lead stops routing before any write.
        val leadInstance = executiveRepository.loadInstance(selection.lead)
            ?: throw UnregisteredLeadException(selection.lead)
        // Preferred and inferred contributors without an instance are dropped, while explicitly
        // requested ones cause a throw below. A whole-team request marks every executive as
        // explicit, so any unregistered executive fails it.
        val verifiedContributors = selection.contributors
            .filter { executiveRepository.loadInstance(it) != null }
        val missingExplicitContributors = selection.contributors
            .filter { it in classification.explicitlyRequestedExecutives } - verifiedContributors.toSet()
        if (missingExplicitContributors.isNotEmpty()) {
            throw UnregisteredContributorException(missingExplicitContributors)
        }
        // Everything downstream, including the guard, the stored objective, the assignments and
        // the work items, uses this filtered selection.
        val effectiveSelection = selection.copy(contributors = verifiedContributors)
        // RBAC must reject unauthorised assignment/work-queue access before
        // coordination or scheduling touches the target executive.
        (verifiedContributors + effectiveSelection.lead).forEach(executiveRoutingGuard)

        // Every scored executive counts as a required domain, including explicit-only ones scored
        // 1 and those selected as neither lead nor contributor.
        val requiredDomains = classification.signals.keys.toSet()
        // One timestamp serves as the objective's createdAt and updatedAt and as the returned
        // plan's createdAt.
        val now = Clock.System.now()

        // Create the objective (proposed state)
        val objective = CompanyObjective(
            objectiveId,
            title,
            description,
            classification.scope,
            requestedBy,
            requiredDomains,
            effectiveSelection.lead,
            verifiedContributors.toSet(),
            emptyList(),
            listOf("Lead ${roster[effectiveSelection.lead]?.first} delivers classified work with evidence."),
            listOf("Stop if mandate is exceeded, tenant is breached, or budget class exceeded."),
            classification.priority,
            classification.budgetClass,
            classification.riskClass,
            CompanyPrivacyClassification.COMPANY_SHARED,
            CompanyObjectiveLifecycle.PROPOSED,
            correlationId = "corr-$objectiveId",
            traceId = "trace-$tenantId-$objectiveId",
            createdAt = now,
            updatedAt = now,
            tenantId = tenantId,
        )

        // All-or-nothing: the objective, its assignments, and work items for
        // every selected executive become durable together.
        val schedulingData = synchronized(coordinationService) {
            // The caller holds this service's monitor through @Synchronized and this block's lock
            // on coordinationService. Inside the transaction the objective is proposed first, then
            // the lead assignment, then the contributor assignments, then the work items. The
            // block's last expression, the work list, becomes schedulingData.
            coordinationRepository.transaction {
                coordinationService.proposeCompanyObjective(objective)
                // The id is the last 16 characters of the objective id plus the executive's first
                // three letters uppercased, so axiom becomes "AXI". The matrix keys all have
                // distinct three-letter prefixes. requestedOutcome records the lead score, for
                // example "lead-by-capability-score-18".
                coordinationService.assignToExecutive(
                    ExecutiveAssignment(
                        id = "AS-${objectiveId.takeLast(16)}-${effectiveSelection.lead.take(3).uppercase()}",
                        objectiveId = objectiveId,
                        executiveId = effectiveSelection.lead,
                        mandate = "lead: ${classification.scope.name.lowercase()} coordination of ${requiredDomains.joinToString()}",
                        requestedOutcome = "lead-by-capability-score-${effectiveSelection.leadScore}",
                        supportingExecutiveHints = verifiedContributors,
                        traceId = objective.traceId,
                    ),
                )
                // Each contributor's mandate and outcome carry its own score from
                // classification.signals, which is 1 for an explicit-only executive.
                for (contributor in verifiedContributors) {
                    coordinationService.assignToExecutive(
                        ExecutiveAssignment(
                            id = "AS-${objectiveId.takeLast(16)}-${contributor.take(3).uppercase()}",
                            objectiveId = objectiveId,
                            executiveId = contributor,
                            mandate = "contributor: capability contribution (score ${classification.signals[contributor]})",
                            requestedOutcome = "contributor-by-capability-score-${classification.signals[contributor]}",
                            supportingExecutiveHints = emptyList(),
                            traceId = objective.traceId,
                        ),
                    )
                }

                // DECOMPOSE + EXECUTE
                val work = mutableListOf<DecomposedWork>()
                // The lead's work item is built from the lead's matched terms. An explicit-only
                // lead has only the marker string, so its kind falls through to ANALYSIS.
                createWorkItemForExecutive(
                    instance = leadInstance,
                    objectiveId = objectiveId,
                    objectiveTitle = title,
                    objectiveDescription = description,
                    capabilities = effectiveSelection.leadCapabilities,
                    classification = classification,
                    tenantId = tenantId,
                ).let(work::add)
                // Each instance is reloaded here. One that disappears after verification throws
                // inside the transaction.
                for (contributorId in verifiedContributors) {
                    work.add(createWorkItemForExecutive(
                        instance = executiveRepository.loadInstance(contributorId)
                            ?: throw IllegalArgumentException(
                                "verified contributor '$contributorId' became unavailable during routing",
                            ),
                        objectiveId = objectiveId,
                        objectiveTitle = title,
                        objectiveDescription = description,
                        capabilities = classification.matchedTerms[contributorId] ?: emptyList(),
                        classification = classification,
                        tenantId = tenantId,
                    ))
                }
                // Returns an immutable snapshot of the collected work as the transaction's result.
                work.toList()
            }
        }

        // The plan reports the filtered selection, not the raw one, so callers see only executives
        // that received work.
        return RoutingPlan(
            objectiveId = objectiveId,
            title = title,
            classification = classification,
            selection = effectiveSelection,
            decomposition = schedulingData,
            createdAt = now,
        )
    }

    private fun createWorkItemForExecutive(
        instance: ExecutiveInstance,
        objectiveId: String,
        objectiveTitle: String,
        objectiveDescription: String,
        capabilities: List<String>,
        classification: Classification,
        tenantId: String,
    ): DecomposedWork {
        // The kind comes from the executive's matched terms and, for orion, from its id alone.
        val kind = inferWorkKind(capabilities, instance.id)
        // 1 is the most urgent; the when is exhaustive over CompanyPriority, so a new priority
        // value must be mapped here.
        val priority = when (classification.priority) {
            CompanyPriority.CRITICAL -> 1
            CompanyPriority.HIGH -> 2
            CompanyPriority.MEDIUM -> 3
            CompanyPriority.LOW -> 4
        }

        // The id is the last 18 characters of the objective id, the executive prefix and the first
        // three letters of the kind name. This gives one id per executive per objective, and
        // reconstructPlan reads those items back.
        val workItemId = "WI-${objectiveId.takeLast(18)}-${instance.id.take(3).uppercase()}-${kind.name.take(3)}"
        // A missing routing service or an UnresolvedModelException both leave modelRouting null,
        // so the fallbacks below apply instead of failing the routing.
        val modelRouting = try {
            modelRoutingService?.resolve(instance.id, kind, classification.riskClass)
        } catch (e: UnresolvedModelException) {
            null
        }

        // The token budget is fixed, and the input and output caps add up to the total: 8,000 +
        // 4,000 = 12,000. The timeout is 10 × 60 × 1000 = 600,000 ms, ten minutes. Without model
        // routing, approval is required exactly when the risk class is HIGH or CRITICAL.
        val workItem = WorkItem(
            id = Id(workItemId),
            executiveId = instance.id,
            objectiveId = objectiveId,
            title = "${roster[instance.id]?.first ?: instance.id}: $objectiveTitle",
            description = "Objective context: $objectiveDescription\n" +
                "Capability basis: ${capabilities.joinToString()}. " +
                "Fail-closed on mandate exceedance or tenant breach.",
            status = WorkItemStatus.QUEUED,
            priority = priority,
            kind = kind,
            acceptanceCriteria = listOf(
                "Evidence published for the work item.",
                "Mandate of ${roster[instance.id]?.first ?: instance.id} respected.",
                "No tenant boundary crossed.",
            ),
            budget = TokenBudget(
                maxInputTokens = 8_000,
                maxOutputTokens = 4_000,
                maxTotalTokens = 12_000,
            ),
            timeoutMillis = 10 * 60 * 1000L,
            createdAt = Clock.System.now(),
            allowedModelId = modelRouting?.modelId ?: "",
            allowedToolPermissions = modelRouting?.toolPermissions ?: ToolPermissions(emptyList()),
            requiresApprovalForHighRisk = modelRouting?.highRisk
                ?: (classification.riskClass == CompanyRiskClass.HIGH || classification.riskClass == CompanyRiskClass.CRITICAL),
            tenantReference = tenantId,
        )

        // The item is stored through executiveRepository while the coordination transaction block
        // is running.
        executiveRepository.insertWorkItem(workItem)

        // The summary copies the stored item's fields so it matches what reconstructPlan later
        // reads back.
        return DecomposedWork(
            executiveId = instance.id,
            title = workItem.title,
            kind = workItem.kind,
            priority = workItem.priority,
            workItemId = workItemId,
        )
    }

    // The first matching branch wins, so orion is always OBSERVATION. axiom terms ["engineering",
    // "build"] give IMPLEMENTATION. rhys with "pricing experiment" gives EVALUATION because
    // "experiment" is a substring.
    private fun inferWorkKind(capabilities: List<String>, executiveId: String): WorkItemKind {
        val caps = capabilities.joinToString(" ").lowercase()
        return when {
            executiveId == "orion" || caps.contains("research") || caps.contains("analysis") -> WorkItemKind.OBSERVATION
            caps.contains("verify") || caps.contains("evidence") -> WorkItemKind.EVIDENCE_PUBLICATION
            caps.contains("build") || caps.contains("engineering") || caps.contains("implement") -> WorkItemKind.IMPLEMENTATION
            caps.contains("evaluate") || caps.contains("experiment") || caps.contains("survey") -> WorkItemKind.EVALUATION
            else -> WorkItemKind.ANALYSIS
        }
    }

    // The plan is rebuilt from the stored objective. Each required domain is scored 1 with the
    // term "reconstructed", and explicit requests are left empty.
    private fun reconstructPlan(objective: CompanyObjective): RoutingPlan {
        val signals = objective.requiredDomains.associateWith { 1 }
        val matchedTerms = objective.requiredDomains.associateWith { listOf("reconstructed") }
        val classification = Classification(
            signals = signals,
            matchedTerms = matchedTerms,
            scope = objective.companyScope,
            priority = objective.priority,
            budgetClass = objective.budgetClass,
            riskClass = objective.riskClass,
        )
        val selection = Selection(
            lead = objective.leadExecutive,
            leadScore = 1,
            leadCapabilities = matchedTerms[objective.leadExecutive].orEmpty(),
            contributors = objective.contributingExecutives.toList(),
            perExecutive = signals.mapValues { (executive, score) -> score to matchedTerms[executive].orEmpty() },
        )
        // One assignment and one work item must exist per expected executive, and both the counts
        // and the executive sets must match. A lead plus two contributors needs exactly three of
        // each, otherwise IncompleteRoutingPlanException.
        val assignments = coordinationRepository.listAssignmentsForObjective(objective.objectiveId)
        val workItems = executiveRepository.listWorkItemsForObjective(objective.objectiveId)
        val expectedExecutives = setOf(objective.leadExecutive) + objective.contributingExecutives
        val durableAssignmentExecutives = assignments.map { it.executiveId }.toSet()
        val durableWorkExecutives = workItems.map { it.executiveId }.toSet()
        if (assignments.size != expectedExecutives.size || workItems.size != expectedExecutives.size ||
            durableAssignmentExecutives != expectedExecutives || durableWorkExecutives != expectedExecutives
        ) {
            throw IncompleteRoutingPlanException(objective.objectiveId)
        }
        // The decomposition keeps the order in which the repository returned the work items.
        val decomposition = workItems.map { workItem ->
            DecomposedWork(workItem.executiveId, workItem.title, workItem.kind, workItem.priority, workItem.id.value)
        }
        // updatedAt stands in as the plan's createdAt here.
        return RoutingPlan(objective.objectiveId, objective.title, classification, selection, decomposition, objective.updatedAt)
    }

    // Raised when stored assignments or work items do not line up one-to-one with the objective's
    // lead and contributors.
    class IncompleteRoutingPlanException(objectiveId: String) : RuntimeException(
        "COLTER routing failed closed: objective '$objectiveId' does not have one assignment and one " +
            "owned work item for every selected executive",
    )

    companion object {
        /**
         * colter must score at least 1.25 times the strongest vertical to lead a strategic
         * objective.
         */
        private const val COLTER_LEAD_DOMINANCE_RATIO = 1.25
        /**
         * An executive needs at least 60% of the reference score to be inferred as a contributor.
         */
        private const val CONTRIBUTOR_MATERIALITY_FRACTION = 0.60
        /**
         * The score given to an executive that is requested explicitly but matches no term.
         */
        private const val EXPLICIT_EXECUTIVE_SIGNAL_WEIGHT = 1
        /**
         * The term recorded for an executive added by an explicit or whole-team request.
         */
        private const val EXPLICIT_EXECUTIVE_SCOPE_SIGNAL = "explicit executive scope"

        /**
         * Length prefixes keep the tenant and key apart: ("a:b", "c") becomes "3:a:b:1:c" and
         * ("a", "b:c") becomes "1:a:3:b:c", so the two hash differently. The first 20 bytes of the
         * SHA-256 digest become 40 uppercase hex characters.
         */
        internal fun objectiveIdFor(tenantId: String, idempotencyKey: String): String {
            val identity = "${tenantId.length}:$tenantId:${idempotencyKey.length}:$idempotencyKey"
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(identity.toByteArray())
                .take(20)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
                .uppercase()
            // The result always has the form "CO-" followed by 40 hex characters.
            return "CO-$digest"
        }
    }

    // ─── Display helpers (for routing plan caller) ─────────────────────

    fun nameOf(executiveId: String): String = roster[executiveId]?.first ?: executiveId
    // Unknown ids fall back to the id itself for names and to "unknown" for roles, so display
    // never fails.
    fun roleOf(executiveId: String): String = roster[executiveId]?.second ?: "unknown"
}
