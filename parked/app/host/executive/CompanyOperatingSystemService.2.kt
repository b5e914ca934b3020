package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.host.security.SecretScrubGuard
import app.shared.domain.CompanyConsultation
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyConversation
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.ExecutiveStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val executives: ExecutiveRepository,
    private val clock: () -> Instant = Clock.System::now,
    private val conductor: ConductorOperatingEngine? = null,
    private val unavailableRuntimeStatuses: Set<ExecutiveStatus> = emptySet(),
) {
    private val roster = CanonicalExecutiveRoster.executives.associateBy { it.executiveId }

    fun consult(context: HqAccessContext, question: String, mode: CompanyDataMode = CompanyDataMode.LIVE, decisionId: String? = null, executiveIds: List<String>? = null, runtimeContext: String? = null): CompanyConsultation = audited(context, mode, "CONSULT") {
        require(question.isNotBlank() && question.length <= 8_000) { "A bounded company question is required" }
        SecretScrubGuard.requireClear(question)
        runtimeContext?.let {
            require(it.length <= 3_800) { "Conversation context is too long" }
        }
        // The combined prompt is what delegated executives see, so its length is checked again
        // below: a 3,800-character context plus a question near 8,000 characters passes the first
        // two checks but fails here.
        val ownedQuestion = runtimeContext?.let { "${it}\n\nCurrent founder message:\n$question" } ?: question
        require(ownedQuestion.length <= 8_000) { "Executive question and context are too long" }
        // A decision consultation takes the bare question and skips owner routing, so executiveIds
        // and runtimeContext have no effect when decisionId is set.
        if (decisionId != null) return@audited decisionConsultation(context, mode, decisionId, question)
        val owners = executiveIds ?: consultationOwners(question)
        // Owners must be non-empty, free of duplicates and known to the roster; "colter" is always
        // refused as a consultation route, even when the caller names it in executiveIds.
        require(owners.isNotEmpty() && owners.distinct().size == owners.size && owners.all { it in roster && it != "colter" }) { "Consultation requires registered executive routes" }
        val inputs = owners.map { owner ->
            val runtime = executives.loadInstance(owner)
            // A missing runtime or one in a status listed as unavailable still yields an input,
            // marked UNAVAILABLE with its status or NOT_REGISTERED, so every requested owner shows
            // up in the result.
            if (runtime != null && runtime.status !in unavailableRuntimeStatuses) delegate(context, mode, owner, ownedQuestion)
            else CompanyExecutiveInput(owner, context.tenantId, mode, emptyList(), emptyList(), listOf("Executive conversation is unavailable: ${runtime?.status ?: "NOT_REGISTERED"}."), listOf("Open the executive operating details before retrying."), emptyList(), clock(), contributionKind = CompanyContributionKind.UNAVAILABLE)
        }
        val workspace = project(context, mode, inputs)
        // Only activity from the last 24 hours, measured from the clock at this point, counts
        // toward the change facts.
        val recentActivity = workspace.activity.filter { it.createdAt >= clock().minus(1.toDuration(DurationUnit.DAYS)) }
        val changedFacts = recentActivity.map { "${it.createdAt}: ${if (it.payload is CompanyOperatingPayload.NativeActivity) memorySummary(it) else it.payload}" }
        val normalized = question.lowercase()
        val asksChange = listOf("changed", "overnight", "recent").any { normalized.contains(it) }
        // Change facts appear only for change-style wording; an empty window then gives an
        // explicit note instead of no facts.
        val changeFacts = if (asksChange) changedFacts.ifEmpty { listOf("No meaningful company coordination changes were recorded in the last day; unreported department changes remain UNKNOWN.") } else emptyList()
        val askingDecision = listOf("why", "since", "who recommended", "what evidence").any { it in normalized }
        // With no conductor, or no status for the tenant, this contributes no facts.
        val conductorFacts = conductor?.status(context.tenantId)?.let { listOf("COLTER CONDUCTOR: ${it.currentActiveRuns}/${it.maxConcurrentActiveRuns} active runs, ${it.waitingApprovalsCount} waiting Founder approval(s), killSwitch=${if (it.killSwitchActive) "ACTIVE" else "READY"}, extraCI=${it.budget.spentAdditionalGithubActionsUsd}/${it.budget.additionalGithubActionsUsdMax} USD.") } ?: emptyList()
        val facts = workspace.let { current ->
            val objectiveNames = current.objectives.associate { it.objectiveId to it.title }
            // Fact order is conductor status first, then per-executive facts, the top three
            // priorities, change facts, and the decision hint last.
            conductorFacts + inputs.flatMap { it.facts.map { fact -> "${it.executiveId.uppercase()}: $fact" } } +
                current.priorities.take(3).map { "${it.band}: ${objectiveNames[it.objectiveId]?.takeIf(String::isNotBlank) ?: it.objectiveId} (${it.ownerExecutive.uppercase()})" } +
                changeFacts + if (askingDecision) listOf("UNKNOWN: no specific recorded decision was selected. Open Company memory and select a decision to retrieve its rationale and subsequent records.") else emptyList()
        }
        CompanyConsultation(
            question = question,
            inputs = inputs,
            facts = facts,
            conflicts = workspace.conflicts,
            blockers = (inputs.flatMap { it.risks } + workspace.blockers).distinct(),
            recommendations = (workspace.priorities.take(3).map { it.explanation } + inputs.flatMap { it.recommendations }).distinct(),
            decisions = workspace.decisions,
            evidenceRefs = workspace.evidenceRefs,
            createdAt = clock(),
        )
    }

    /**
     * Only founders may list conversations, and searches over 200 characters are refused before
     * trimming.
     */
    fun conversations(context: HqAccessContext, mode: CompanyDataMode, query: String): List<CompanyConversation> = audited(context, mode, "CHAT_LIST") {
        requireFounder(context)
        require(query.length <= 200) { "Conversation search is too long" }
        repository.conversations(context.tenantId, mode, context.human.userId, query.trim()).let { conversations ->
            if (mode == CompanyDataMode.LIVE) conversations.filterNot { it.title.contains("Read-only release acceptance", ignoreCase = true) } else conversations
        }
    }

}
