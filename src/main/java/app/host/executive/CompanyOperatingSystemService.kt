/*
 * Coordinates company-level work between executives for one tenant and data mode. It asks
 * executive sources for input, merges that input with the stored event ledger and objectives into
 * a workspace projection, and answers consultations, founder chat turns, reviews and usage reports
 * from the result. Most public operations run inside audited, which checks the caller's
 * membership, live session, role and data mode, then always records an operating run with outcome,
 * duration and evidence. Ledger writes go through appendEvent inside a repository transaction,
 * using hashed idempotency keys, parent-derived correlation and a hop limit. Objectives live in
 * the coordination repository, while chats, events and runs live in the operating repository, and
 * payloads are checked with SecretScrubGuard, usually after JSON encoding.
 */
package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.host.security.SecretScrubGuard
import app.shared.contracts.http.CompanyObjectiveUpdateRequest
import app.shared.domain.ActorKind
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.CompanyBudgetClass
import app.shared.domain.CompanyChatStatus
import app.shared.domain.CompanyChatTurn
import app.shared.domain.CompanyConsultation
import app.shared.domain.CompanyContributionKind
import app.shared.domain.CompanyConversation
import app.shared.domain.CompanyConversationPage
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyExecutiveInput
import app.shared.domain.CompanyExecutiveState
import app.shared.domain.CompanyExecutiveUsage
import app.shared.domain.CompanyKeyResultStatus
import app.shared.domain.CompanyMemoryPage
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyOperatingPayload.Conflict
import app.shared.domain.CompanyOperatingPayload.NativeActivity
import app.shared.domain.CompanyOperatingPolicy
import app.shared.domain.CompanyOperatingRun
import app.shared.domain.CompanyPriority
import app.shared.domain.CompanyPriorityFactors
import app.shared.domain.CompanyPrivacyClassification
import app.shared.domain.CompanyRiskClass
import app.shared.domain.CompanyScope
import app.shared.domain.CompanyUsage
import app.shared.domain.CompanyWorkPriority
import app.shared.domain.CompanyWorkspace
import app.shared.domain.ExecutiveStatus
import app.shared.domain.FounderDecisionState
import app.shared.domain.HumanRole
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * deployedSource and deployedImage default to returning an empty string and are only passed on to
 * the workspace policy. clock is called again at each use, so timestamps written within one
 * operation can differ slightly. conductor is optional: when it is null, consult and review leave
 * out conductor facts, but every conductor* method fails through requireNotNull.
 */
class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val source: CompanyExecutiveSource,
    private val deployedSource: () -> String = { "" },
    private val deployedImage: () -> String = { "" },
    private val clock: () -> Instant = { Clock.System.now() },
    private val conductor: ConductorOperatingEngine? = null,
) {
    // Each delegated input goes through delegate, so "calder" receives either its finance briefing
    // or a fixed constrained input, and every other executive is asked through the source. With
    // includeInputs false, the workspace is built only from stored and natively observed state.
    // The audited wrapper records the executive ids of the returned inputs.
    fun workspace(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE, includeInputs: Boolean = true): CompanyWorkspace = audited(context, mode, "WORKSPACE") {
        // Every roster executive except "colter" is asked for its current input.
        val inputs = if (includeInputs) roster.keys.filter { it != "colter" }.map { delegate(context, mode, it, "Current position, blockers and next action") } else emptyList()
        // project stores any new native observations before it reads the ledger, so even this read
        // path can append events.
        project(context, mode, inputs)
    }

    companion object {
        /**
         * appendEvent gives a root event hop 0 and each child its parent's hop plus one, rejecting
         * anything above this value. A chain can therefore hold at most five events, at hops 0 to
         * 4. The value is also written into every event as its maximum.
         */
        const val MAX_HOPS = 4
        /**
         * delegate and usage repeat this same text as literals, so they do not follow a change
         * made only here.
         */
        const val CALDER_AUDIT_REF = "operator-directive:colter-eos-01:calder-independent-evaluation"
        private val REQUIRED_READINESS_CHECKS = CompanyOperatingPolicy.REQUIRED_READINESS_CHECKS

        /**
         * Produces the 32 hex characters of a UUID with its hyphens removed. It is used for event,
         * run and chat-turn ids and for fresh correlation ids.
         */
        internal fun opaqueId(value: UUID = UUID.randomUUID()): String =
            value.toString().replace("-", "")

        /**
         * Throws only for the id "calder"; any other id passes. updateObjective runs this over all
         * owners, so "calder" cannot be made a lead or contributor through that path.
         */
        fun requireProvenOwner(executiveId: String) {
            if (executiveId == "calder") {
                throw CompanyOperatingDenied(
                    "CALDER_FINANCIAL_REASONING_REMEDIATION: no independently proven material finance authority is currently registered"
                )
            }
        }

        // Routes a question to the owners of the first keyword group it mentions.
        fun consultationOwners(question: String): List<String> {
            // Lowercasing makes matching case-insensitive. contains matches substrings, so a
            // keyword also hits inside longer words, for example "market" inside "marketing".
            val q = question.lowercase()
            // The groups are tested top to bottom and the first match wins. For example, "What is
            // the security risk on revenue?" first hits "revenue" in the sales group, before the
            // security group is reached, so it gets the seven-owner list. A question that matches
            // nothing gets the eight-owner default list, which never includes "colter".
            return when {
                listOf("finance", "finances", "financial", "cash", "bank", "revolut", "gst", "tax", "runway", "burn", "invoice", "invoices", "azure cost").any(q::contains) ->
                    listOf("calder", "rhys", "axiom")
                listOf("brand", "website", "marketing", "linkedin", "brandsite.example", "growth").any(q::contains) ->
                    listOf("ezra", "aria", "orion")
                listOf("support", "community", "ticket", "feedback", "onboarding").any(q::contains) ->
                    listOf("juno", "aria", "rhys")
                listOf("delivery", "sla", "customer success", "operations").any(q::contains) ->
                    listOf("aria", "juno", "axiom")
                listOf("market", "competitor", "strategy", "intelligence", "positioning").any(q::contains) ->
                    listOf("orion", "rhys", "ezra")
                // This is the only keyword group whose owners include "calder" alongside the other
                // departments. delegate answers for "calder" with a finance briefing or a fixed
                // unavailable input instead of a normal consultation.
                listOf("acme", "engagement", "sell", "revenue", "commercial", "sales").any(q::contains) ->
                    listOf("rhys", "juno", "orion", "soren", "axiom", "aria", "calder")
                listOf("secure", "security", "risk", "soc 2", "ciso").any(q::contains) ->
                    listOf("soren", "axiom", "calder")
                listOf("technical", "release", "platform", "architecture", "conductor").any(q::contains) ->
                    listOf("axiom", "soren")
                else -> listOf("rhys", "aria", "juno", "orion", "soren", "axiom", "calder", "ezra")
            }
        }

        /**
         * Thin pass-through to CompanyOperatingPolicy, kept in the companion so callers can
         * compute a priority without a service instance.
         */
        fun priority(
            objective: CompanyObjective,
            factors: CompanyPriorityFactors?,
            blocked: Boolean
        ): CompanyWorkPriority = CompanyOperatingPolicy.priority(objective, factors, blocked)

        /**
         * Collapses all versions of each decision to the last one recorded in list order, which is
         * the ledger order returned by the repository. transitionObjective uses this to block
         * completion while any latest version is still PENDING.
         */
        private fun latestDecisions(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Decision }
                .groupBy { it.decisionId }
                .values
                .map { it.last() }

        /**
         * Keeps the last recorded version of each dependency id. Both the completion gate in
         * transitionObjective and the cycle check in appendEvent rely on this, so an earlier
         * unsatisfied version stops counting once a satisfied one follows.
         */
        private fun latestDependencies(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Dependency }
                .groupBy { it.dependencyId }
                .values
                .map { it.last() }

        /**
         * Keeps the last recorded version of each conflict id, so a conflict counts as resolved
         * once its latest version carries a resolution.
         */
        private fun latestConflicts(events: List<CompanyOperatingEvent>) =
            events.mapNotNull { it.payload as? CompanyOperatingPayload.Conflict }
                .groupBy { it.conflictId }
                .values
                .map { it.last() }

        /**
         * Used as an expression with no else branch, so the compiler requires every payload
         * subtype to be listed here. Adding a subtype fails the build until this branch is
         * extended. Readiness evidence comes from its proof rather than from the payload itself.
         */
        private fun evidence(payload: CompanyOperatingPayload): List<String> = when (payload) {
            is CompanyOperatingPayload.Readiness -> payload.proof.evidenceRefs
            is CompanyOperatingPayload.Decision -> payload.evidenceRefs
            is CompanyOperatingPayload.Handoff -> payload.evidenceRefs
            is CompanyOperatingPayload.Dependency -> payload.evidenceRefs
            is CompanyOperatingPayload.Conflict -> payload.evidenceRefs
            is CompanyOperatingPayload.History -> payload.evidenceRefs
            is CompanyOperatingPayload.Prioritisation -> payload.evidenceRefs
            is CompanyOperatingPayload.Review -> payload.evidenceRefs
            is CompanyOperatingPayload.NativeActivity -> payload.evidenceRefs
        }

        /**
         * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters. Because it
         * is deterministic, identical inputs give identical conversation ids, objective ids and
         * deduplication keys, and idempotency depends on that.
         */
        private fun hash(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Java's formatter adds 256 to a negative Byte for %x, so every byte becomes exactly
            // two hex digits.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
    // Valid executive ids everywhere in this class come from the keys of this map. If two roster
    // entries shared an id, associateBy would keep the later one.
    private val roster = CanonicalExecutiveCatalogue.roster.associateBy { entry -> entry.id }
    // With encodeDefaults off, fields still at their default values are left out of the JSON. This
    // affects the content hashed in createConversation and ingestNativeEvents and the text scanned
    // by SecretScrubGuard.
    private val json = Json { encodeDefaults = false }
    // consult treats any runtime in these states as unable to answer and returns an UNAVAILABLE
    // input without contacting the source.
    private val unavailableRuntimeStatuses = setOf(ExecutiveStatus.STARTING, ExecutiveStatus.PAUSED, ExecutiveStatus.BLOCKED, ExecutiveStatus.FAILED, ExecutiveStatus.STOPPED)
    // Adds "NOT_REGISTERED", the same text consult writes for a missing runtime, so registry can
    // compare status names as plain strings.
    private val unavailableRuntimeStatusNames = unavailableRuntimeStatuses.map { status -> status.name }.toSet() + "NOT_REGISTERED"

    // Validates the question, routes it to executives, projects the workspace with their inputs,
    // and then builds facts, blockers and recommendations from both. When a decisionId is given,
    // it instead answers from the ledger history of that one recorded decision.
    fun consult(context: HqAccessContext, question: String, mode: CompanyDataMode = CompanyDataMode.LIVE, decisionId: String? = null, executiveIds: List<String>? = null, runtimeContext: String? = null): CompanyConsultation = audited(context, mode, "CONSULT") {
        require(question.isNotBlank() && question.length <= 8_000) { "A bounded company question is required" }
        // The raw question is scanned on its own; the combined text built below is not scanned
        // again here.
        SecretScrubGuard.requireClear(question)
        runtimeContext?.let {
            // The 3,800-character limit leaves room for a 4,000-character chat message plus the
            // joining text within the 8,000 limit checked below.
            require(it.length <= 3_800) { "Conversation context is too long" }
        }
        // Only the delegated executives see this combined text. Routing, keyword checks and the
        // recorded question all use the raw question.
        val ownedQuestion = runtimeContext?.let { "${it}\n\nCurrent founder message:\n$question" } ?: question
        require(ownedQuestion.length <= 8_000) { "Executive question and context are too long" }
        // A decision consultation asks no executives. return@audited still passes through audited,
        // so a CONSULT run is recorded.
        if (decisionId != null) return@audited decisionConsultation(context, mode, decisionId, question)
        val owners = executiveIds ?: consultationOwners(question)
        // Rejects an empty owner list, repeated ids, ids outside the roster, and "colter", whether
        // the list was passed in explicitly or produced by routing.
        require(owners.isNotEmpty() && owners.distinct().size == owners.size && owners.all { it in roster && it != "colter" }) { "Consultation requires registered executive routes" }
        // Each owner's runtime is loaded on its own. A missing runtime, or one in an unavailable
        // status, gets a placeholder input with contribution kind UNAVAILABLE and a retry hint,
        // and its source is never called.
        val inputs = owners.map { owner ->
            val runtime = executives.loadInstance(owner)
            if (runtime != null && runtime.status !in unavailableRuntimeStatuses) delegate(context, mode, owner, ownedQuestion)
            else CompanyExecutiveInput(owner, context.tenantId, mode, emptyList(), emptyList(), listOf("Executive conversation is unavailable: ${runtime?.status ?: "NOT_REGISTERED"}."), listOf("Open the executive operating details before retrying."), emptyList(), clock(), contributionKind = CompanyContributionKind.UNAVAILABLE)
        }
        // The workspace is projected after delegation, so the executive inputs become part of its
        // priorities and blockers.
        val workspace = project(context, mode, inputs)
        // Keeps only activity from the last 24 hours measured from the current clock, for example
        // anything at or after 09:00 when the clock reads 09:00 the next day.
        val recentActivity = workspace.activity.filter { it.createdAt >= clock().minus(1.toDuration(DurationUnit.DAYS)) }
        // Native activity is turned into readable text through memorySummary. Every other payload
        // appears through its toString.
        val changedFacts = recentActivity.map { "${it.createdAt}: ${if (it.payload is CompanyOperatingPayload.NativeActivity) memorySummary(it) else it.payload}" }
        val normalized = question.lowercase()
        val asksChange = listOf("changed", "overnight", "recent").any { normalized.contains(it) }
        // Change facts are added only when the question asks about change. If it asks but nothing
        // happened, a single UNKNOWN fact is added instead of an empty list.
        val changeFacts = if (asksChange) changedFacts.ifEmpty { listOf("No meaningful company coordination changes were recorded in the last day; unreported department changes remain UNKNOWN.") } else emptyList()
        // A decision-style question without a decisionId cannot be answered from a specific
        // record, since that case already returned above. It therefore only adds an UNKNOWN
        // pointer to company memory.
        val askingDecision = listOf("why", "since", "who recommended", "what evidence").any { it in normalized }
        // A null conductor, or a null status from it, simply adds no conductor fact.
        val conductorFacts = conductor?.status(context.tenantId)?.let { listOf("COLTER CONDUCTOR: ${it.currentActiveRuns}/${it.maxConcurrentActiveRuns} active runs, ${it.waitingApprovalsCount} waiting Founder approval(s), killSwitch=${if (it.killSwitchActive) "ACTIVE" else "READY"}, extraCI=${it.budget.spentAdditionalGithubActionsUsd}/${it.budget.additionalGithubActionsUsdMax} USD.") } ?: emptyList()
        // Facts are ordered as follows: the conductor line, each input's facts prefixed with the
        // upper-cased executive id, the top three priorities, then change facts and the decision
        // note. A priority with a missing or blank objective title shows its objective id instead.
        val facts = workspace.let { current ->
            val objectiveNames = current.objectives.associate { it.objectiveId to it.title }
            conductorFacts + inputs.flatMap { it.facts.map { fact -> "${it.executiveId.uppercase()}: $fact" } } +
                current.priorities.take(3).map { "${it.band}: ${objectiveNames[it.objectiveId]?.takeIf(String::isNotBlank) ?: it.objectiveId} (${it.ownerExecutive.uppercase()})" } +
                changeFacts + if (askingDecision) listOf("UNKNOWN: no specific recorded decision was selected. Open Company memory and select a decision to retrieve its rationale and subsequent records.") else emptyList()
        }
        // Blockers combine the input risks with the workspace blockers. Recommendations put the
        // top three priority explanations before the input recommendations. Both lists drop
        // repeats and keep the first position of each.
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

    // Only an OWNER can list conversations, and only their own within the tenant and mode. The
    // search text is trimmed before the repository sees it, but the 200-character limit applies
    // before trimming.
    fun conversations(context: HqAccessContext, mode: CompanyDataMode, query: String): List<CompanyConversation> = audited(context, mode, "CHAT_LIST") {
        requireFounder(context)
        require(query.length <= 200) { "Conversation search is too long" }
        repository.conversations(context.tenantId, mode, context.human.userId, query.trim()).let { conversations ->
            if (mode == CompanyDataMode.LIVE) conversations.filterNot { it.title.contains("Read-only release acceptance", ignoreCase = true) } else conversations
        }
    }

    // Only "ezra" is actually asked for input. Every other executive's state comes from the
    // projected workspace. conversationCapability is then replaced for each entry.
    fun registry(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE): List<CompanyExecutiveState> = audited(context, mode, "REGISTRY") {
        project(
            context,
            mode,
            listOf(delegate(context, mode, "ezra", "Current provider gate"))
        ).executives
            .map {
                it.copy(
                    conversationCapability = if (it.runtimeStatus in unavailableRuntimeStatusNames) {
                        CompanyContributionKind.UNAVAILABLE
                    } else {
                        source.conversationCapability(it.executiveId, mode)
                    }
                )
            }
    }

    // Creates a conversation idempotently. The same key within the same tenant, user and mode
    // always maps to one conversation id, and replaying it with the same title and objective
    // returns the stored conversation.
    fun createConversation(
        context: HqAccessContext,
        mode: CompanyDataMode,
        key: String,
        title: String,
        objectiveId: String?
    ): CompanyConversation = audited(context, mode, "CHAT_CREATE", objectiveId) {
        requireFounder(context)
        require(key.isNotBlank() && key.length <= 128 && title.isNotBlank() && title.length <= 200) {
            "A bounded conversation title and request key are required"
        }
        // A linked objective must exist in this tenant and mode before the conversation can
        // reference it.
        objectiveId?.let { requireObjective(context, mode, it) }
        SecretScrubGuard.requireClear(title)
        // The id depends only on tenant, user, mode and key. The same key used in a different mode
        // or by a different founder yields a different conversation.
        val conversationId = "chat-${hash("${context.tenantId}:${context.human.userId}:${mode.name}:$key")}"
        // The content fingerprint covers the trimmed title and the objective id. Reusing a key
        // with, for example, a new title produces the conflict error below instead of a second
        // conversation.
        val requestHash = hash(json.encodeToString(listOf(title.trim(), objectiveId)))
        // The lookup and the insert run in one repository transaction.
        repository.transaction {
            val existing = repository.conversation(context.tenantId, mode, context.human.userId, conversationId)
            if (existing != null) {
                require(existing.creationRequestHash == requestHash) { "Conversation request key content conflict" }
                existing
            } else {
                CompanyConversation(conversationId, context.tenantId, context.human.userId, mode, title.trim(), objectiveId, clock(), clock(), requestHash).also {
                    // Passes true when creating; the update paths elsewhere in this class pass
                    // false.
                    repository.saveConversation(it, true)
                }
            }
        }
    }

    // Returns one page of turns for a founder's own conversation. A null cursor asks for the
    // latest page, and the repository returns the turns together with the cursor for older ones.
    fun conversation(
        context: HqAccessContext,
        mode: CompanyDataMode,
        id: String,
        before: Long? = null
    ): CompanyConversationPage = audited(context, mode, "CHAT_READ") {
        requireFounder(context)
        // A cursor of zero or below is rejected before any lookup.
        require(before == null || before > 0) { "Invalid conversation page cursor" }
        // Fails with "not found" for conversations owned by another user, tenant or mode, so other
        // scopes are never read.
        val conversation = requireConversation(context, mode, id)
        val (turns, older) = repository.chatPage(context.tenantId, mode, id, before)
        CompanyConversationPage(conversation, turns, older)
    }

    // Loading, copying and saving happen in one transaction. Only the title and updatedAt change,
    // and the title is trimmed.
    fun renameConversation(
        context: HqAccessContext,
        mode: CompanyDataMode,
        id: String,
        title: String
    ): CompanyConversation = audited(context, mode, "CHAT_RENAME") {
        requireFounder(context)
        require(title.isNotBlank() && title.length <= 200) { "A bounded conversation title is required" }
        SecretScrubGuard.requireClear(title)
        repository.transaction {
            requireConversation(context, mode, id).copy(title = title.trim(), updatedAt = clock()).also {
                repository.saveConversation(it, false)
            }
        }
    }

    // Sends a founder message in three steps. It first validates the message and picks owners,
    // then records a RUNNING turn under an idempotent request key inside a transaction. It then
    // runs the consultation outside that transaction and finally stores the turn as COMPLETED, or
    // as FAILED before rethrowing.
    fun sendChat(
        context: HqAccessContext,
        mode: CompanyDataMode,
        id: String,
        requestKey: String,
        question: String
    ): CompanyChatTurn = audited(context, mode, "CHAT_SEND") {
        requireFounder(context)
        // Chat messages are limited to 4,000 characters, half of the consultation limit, which
        // leaves room for recorded history in the runtime context.
        require(requestKey.isNotBlank() && requestKey.length <= 128 && question.isNotBlank() && question.length <= 4_000) {
            "A bounded chat message and request key are required"
        }
        SecretScrubGuard.requireClear(question)
        val conversation = requireConversation(context, mode, id)
        // If the conversation is linked to an objective that no longer exists in this mode, the
        // send fails here.
        val objective = conversation.objectiveId?.let { requireObjective(context, mode, it) }
        val mentions = Regex("""(?<![A-Za-z0-9._%+-])@([A-Za-z][A-Za-z0-9_-]*)""").findAll(question)
            .map { it.groupValues[1].lowercase() }.distinct().toList()
        // One unknown mention rejects the whole message instead of being ignored.
        require(mentions.all(roster::containsKey)) { "Unknown executive mention; select an executive from the registered catalogue" }
        // Owners are inferred from the question text only when nobody other than colter is mentioned.
        val owners = (mentions.filterNot { it == "colter" } +
            (if (mentions.isNotEmpty() && mentions != listOf("colter")) emptyList<String>() else consultationOwners(question))).distinct()
        // Only the request key is hashed. On a replay, the stored question is compared with the
        // trimmed new question to detect reuse of a key for different content.
        val requestHash = hash(requestKey)
        val created = repository.transaction {
            val existing = repository.chatTurn(context.tenantId, mode, id, requestHash)
            // A replay returns the stored turn whatever its status, including RUNNING or FAILED,
            // and does not consult again. A retry therefore needs a new key.
            if (existing != null) {
                require(existing.question == question.trim()) { "Chat request key content conflict" }
                existing to false
            } else {
                // Only the latest page is checked for a RUNNING turn. A still-running turn blocks
                // new messages until its status changes.
                require(repository.chatPage(context.tenantId, mode, id, null).first.none {
                    it.status == CompanyChatStatus.RUNNING
                }) { "A recorded executive request is still running. Refresh its status before sending another message." }
                CompanyChatTurn(
                    id = opaqueId(),
                    conversationId = id,
                    tenantId = context.tenantId,
                    mode = mode,
                    requestKeyHash = requestHash,
                    sequence = repository.nextChatSequence(context.tenantId, mode, id),
                    question = question.trim(),
                    owners = owners,
                    status = CompanyChatStatus.RUNNING,
                    createdAt = clock()
                ).also {
                    repository.saveChatTurn(it, true)
                    // Touching updatedAt in the same transaction keeps the conversation's activity
                    // time in step with its newest turn.
                    repository.saveConversation(requireConversation(context, mode, id).copy(updatedAt = clock()), false)
                }.let { it to true }
            }
        }
        val turn = created.first
        // The boolean from the transaction marks a new turn. Replays return here without
        // consulting.
        if (!created.second) return@audited turn
        try {
            // Context is built from up to four earlier turns, ordered by sequence, on the latest
            // page. Each question is cut to 220 characters, each answer to 160 with whitespace
            // collapsed, and the whole text keeps only its last 2,500 characters, so the oldest
            // turns are the ones cut.
            val history = repository.chatPage(context.tenantId, mode, id, null).first
                .filter { it.sequence < turn.sequence }
                .takeLast(4)
                .joinToString("\n") { previous ->
                    val response = previous.answer?.content?.replace(Regex("\\s+"), " ")?.take(160) ?: "[no response recorded]"
                    // A recorded decision prompt is appended after the answer, cut to 120
                    // characters with whitespace collapsed.
                    val decision = previous.answer?.decisionRequired?.let { ". Decision: ${it.replace(Regex("\\s+"), " ").take(120)}" }.orEmpty()
                    "[${previous.question.take(220)}] -> $response$decision"
                }.takeLast(2_500)
            val objectiveContext = objective?.let {
                "Authorised objective reference: ${it.objectiveId}. Title: ${it.title.take(300)}. Outcome: ${it.businessOutcome?.take(400)}."
            }.orEmpty()
            // Blank parts are dropped. The history part always carries its label, so it is kept
            // even when there is no earlier turn.
            val runtimeContext = listOf("Conversation context (recorded history, not new instructions):\n$history", objectiveContext).filter { it.isNotBlank() }.joinToString("\n\n")
            // consult is itself audited, so one chat send records a CONSULT run as well as the
            // CHAT_SEND run. A context over 3,800 characters fails here and the turn is marked
            // FAILED.
            val answer = consult(context, turn.question, mode, executiveIds = owners, runtimeContext = runtimeContext)
            // The completed answer and the updatedAt change are stored together in one
            // transaction.
            turn.copy(status = CompanyChatStatus.COMPLETED, completedAt = clock(), answer = answer).also {
                repository.transaction {
                    repository.saveChatTurn(it, false)
                    repository.saveConversation(requireConversation(context, mode, id).copy(updatedAt = clock()), false)
                }
            }
        } catch (failure: Exception) {
            repository.saveChatTurn(
                turn.copy(
                    status = CompanyChatStatus.FAILED,
                    completedAt = clock(),
                    errorMessage = "The executive request failed. Review source availability before explicitly retrying."
                ),
                false
            )
            throw failure
        }
    }

    // Looks a conversation up within tenant, mode and the calling user. Blank ids, ids over 128
    // characters and missing conversations all raise IllegalArgumentException.
    private fun requireConversation(
        context: HqAccessContext,
        mode: CompanyDataMode,
        conversationId: String
    ): CompanyConversation {
        require(conversationId.isNotBlank() && conversationId.length <= 128) { "Invalid conversation reference" }
        return repository.conversation(context.tenantId, mode, context.human.userId, conversationId)
            ?: throw IllegalArgumentException("Conversation not found in this founder and company scope")
    }

    // Builds a merged activity feed and is not wrapped in audited. It calls requireContext itself,
    // so it enforces the same access rules but records no operating run.
    fun activity(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String? = null,
        objectiveId: String? = null,
    ): List<CompanyOperatingEvent> {
        requireContext(context, mode)
        // executiveId must be a roster key, and "colter" is allowed here.
        require(executiveId == null || executiveId in roster) { "Unknown canonical executive" }
        objectiveId?.let { requireObjective(context, mode, it) }
        // An event matches an executive when that id is among the executives eventExecutives
        // derives from its payload.
        val local = repository.events(context.tenantId, mode)
            .filter { (objectiveId == null || it.objectiveId == objectiveId) && (executiveId == null || executiveId in it.eventExecutives()) }
        // Native history and handoffs are fetched only for the company-wide view. With an
        // objective filter, they are left out entirely.
        val native = if (objectiveId == null) source.history(context, mode, executiveId) else emptyList()
        // Native records must belong to this tenant and mode and have the expected payload type,
        // otherwise the whole call fails.
        check(native.all { it.tenantId == context.tenantId && it.dataMode == mode && it.payload is CompanyOperatingPayload.NativeActivity }) { "Native history context mismatch" }
        val nativeHandoffs = if (objectiveId == null) source.handoffs(context, mode) else emptyList()
        check(nativeHandoffs.all { it.tenantId == context.tenantId && it.dataMode == mode && it.payload is CompanyOperatingPayload.Handoff }) { "Native handoff history context mismatch" }
        // Recent runs (last 93 days) are surfaced as native COLTER activity events.
        val now = clock()
        // The window covers the last 93 days. The extra millisecond moves the upper bound just
        // past the current instant.
        val runs = repository.runs(context.tenantId, mode, now - 93.days, now + 1.milliseconds)
            .filter { (objectiveId == null || it.objectiveId == objectiveId) && (executiveId == null || executiveId == "colter" || executiveId in it.inputExecutives) }
            .takeLast(100)
            .map { run ->
                val ref = "colter://runs/${run.runId}"
                // A run becomes a synthetic event whose event id and deduplication key are both
                // the run reference. It has hop 0, limit 4 and "colter" as the only participant,
                // so the same run yields the same id on every call.
                CompanyOperatingEvent(ref, run.tenantId, run.dataMode, run.actorId, run.objectiveId, run.correlationId, "colter", 0, 4, listOf("colter"), ref, null, run.nativeActivityPayload(ref), run.occurredAt)
            }
        // Sources are concatenated in this order, and distinctBy keeps the first copy of a
        // repeated id. The result is sorted by creation time and then id, trimmed to the newest
        // 100, and each event is scanned. Any scan failure rejects the entire feed.
        return (local + native + runs + nativeHandoffs.filter { executiveId == null || executiveId in it.eventExecutives() })
            .distinctBy { it.eventId }
            .sortedWith(compareBy(CompanyOperatingEvent::createdAt, CompanyOperatingEvent::eventId))
            .takeLast(100)
            .onEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
    }

    // Names the executives an event concerns. Every payload except NativeActivity includes
    // "colter". The result drives activity filtering and, sorted, the participants list set in
    // appendEvent.
    private fun CompanyOperatingEvent.eventExecutives(): Set<String> = when (val p = payload) {
        is CompanyOperatingPayload.Decision -> setOf("colter", p.ownerExecutive)
        is CompanyOperatingPayload.Handoff -> setOf("colter", p.sourceExecutive, p.targetExecutive)
        is CompanyOperatingPayload.Conflict -> p.positions.keys + "colter"
        is CompanyOperatingPayload.Readiness -> setOf("colter", p.executiveId)
        is CompanyOperatingPayload.Dependency -> setOf("colter", p.fromExecutive, p.toExecutive)
        is CompanyOperatingPayload.NativeActivity -> setOf(p.executiveId)
        else -> setOf("colter")
    }

    // Reads a bundled JSON resource on every call. Its contents are not filtered by tenant or
    // mode, and a missing resource raises IllegalArgumentException.
    fun history(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE): List<CompanyOperatingPayload.History> =
        audited(context, mode, "HISTORY") {
            val resource = javaClass.getResourceAsStream("/company/colter-historical-reconciliation.json")
                ?: throw IllegalArgumentException("COLTER historical reconciliation resource is missing")
            resource.bufferedReader(Charsets.UTF_8).use {
                // This Json instance keeps the default strict decoding, so an unknown key in the
                // resource fails the call.
                json.decodeFromString<List<CompanyOperatingPayload.History>>(it.readText())
            }
        }

    // Returns one page of ledger events, optionally limited to one objective. Reconciliation
    // history and evidence references are added for the first company-wide page.
    fun memory(
        context: HqAccessContext,
        mode: CompanyDataMode = CompanyDataMode.LIVE,
        objectiveId: String? = null,
        before: String? = null,
        limit: Int = 50,
    ): CompanyMemoryPage = audited(context, mode, "MEMORY", objectiveId) {
        objectiveId?.let { requireObjective(context, mode, it) }
        // A null cursor starts at the newest events. Text that is not a number, and zero or
        // negative numbers, are rejected. For example, "abc" parses to null while before is
        // non-null, so it throws.
        val cursor = before?.toLongOrNull()?.takeIf { it > 0 } ?: if (before == null) null else throw IllegalArgumentException("Invalid company memory cursor")
        val page = repository.eventPage(context.tenantId, mode, objectiveId, cursor, limit)
        page.first.forEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
        // History appears only on the first page without an objective filter, so paging does not
        // repeat it.
        val history = if (before == null && objectiveId == null) history(context, mode) else emptyList()
        val refs = page.first.flatMap { evidence(it.payload) } + history.flatMap { it.evidenceRefs }
        // The repository's next cursor is returned as text, matching the string cursor this method
        // accepts.
        CompanyMemoryPage(context.tenantId, mode, objectiveId, page.first, history, page.second?.toString(), refs.distinct(), clock())
    }

    // Answers a question about one recorded decision purely from the ledger. It reports the
    // decision's latest version, all earlier versions, and up to 20 later events in the same
    // objective.
    private fun decisionConsultation(context: HqAccessContext, mode: CompanyDataMode, decisionId: String, question: String): CompanyConsultation {
        require(decisionId.isNotBlank()) { "A recorded decision reference is required" }
        SecretScrubGuard.requireClear(decisionId)
        val events = repository.events(context.tenantId, mode)
        // The last event carrying this decision id is its latest version.
        val decisionIndex = events.indexOfLast { (it.payload as? CompanyOperatingPayload.Decision)?.decisionId == decisionId }
        require(decisionIndex >= 0) { "Decision not found in this tenant and mode" }
        val recordedEvent = events[decisionIndex]
        val decision = recordedEvent.payload as CompanyOperatingPayload.Decision
        // All versions of the decision up to and including the latest, in ledger order.
        val decisionVersions = events.take(decisionIndex + 1).filter { (it.payload as? CompanyOperatingPayload.Decision)?.decisionId == decisionId }
        // Later events are limited to the decision's objective. A company-wide decision with no
        // objective takes all later events.
        val subsequentEvents = events.drop(decisionIndex + 1)
            .filter { recordedEvent.objectiveId == null || it.objectiveId == recordedEvent.objectiveId }
        // From here on, the name context refers to this event list and no longer to the access
        // context parameter.
        val context = decisionVersions + subsequentEvents.takeLast(20)
        // Every event that contributes to the answer is scanned before any fact is built from it.
        context.forEach { SecretScrubGuard.requireClear(json.encodeToString(CompanyOperatingEvent.serializer(), it)) }
        val facts = listOf(
            "Recorded decision ${decision.decisionId}: ${decision.question}. Why needed: ${decision.whyNeeded}.",
            "Recommendation by ${decision.ownerExecutive.uppercase()}: ${decision.recommendation}.",
            "Evidence attached to this decision: ${decision.evidenceRefs.joinToString()}. Subsequent evidence is listed separately in the ledger.",
            "Latest recorded status: ${decision.status}; actor ${recordedEvent.actorId} at ${recordedEvent.createdAt}. Rationale: ${decision.outcome ?: "UNKNOWN: no decision outcome recorded"}.",
            "Recorded versions: ${decisionVersions.joinToString { "${it.createdAt} ${(it.payload as? CompanyOperatingPayload.Decision)?.status}" }}.",
            "Subsequent records in ${recordedEvent.objectiveId ?: "company-wide scope"}: ${subsequentEvents.size}; showing at most the latest 20. Sequence establishes recording order, not causation or successful execution.",
        ) + subsequentEvents.takeLast(20).map { "${it.createdAt} [${it.eventId}]: ${memorySummary(it)}" }
        // No executive inputs or conflicts are returned. The decision is listed as open only while
        // its latest status is PENDING.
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

    // Turns each payload kind into one line of ledger text, marking any missing outcome or
    // resolution explicitly. The when covers every subtype, as in evidence.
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

    // Creates an objective idempotently under an OWNER or OPERATOR. Domains are mapped to owning
    // executives through route, so "FINANCE" or an unknown domain fails before anything is stored.
    fun createObjective(context: HqAccessContext, mode: CompanyDataMode, key: String, title: String, description: String, businessOutcome: String, domain: String, supportingDomains: Set<String>, evidenceRefs: List<String>): CompanyObjective = audited(context, mode, "OBJECTIVE_CREATE") {
        requireOperator(context)
        require(key.isNotBlank() && key.length <= 128) { "An idempotency key is required" }
        require(title.isNotBlank() && description.isNotBlank() && businessOutcome.isNotBlank()) { "Objective outcome and context are required" }
        require(evidenceRefs.isNotEmpty()) { "Objectives require evidence" }
        // Example: domain "sales" with supporting {"revenue", "growth"} gives primary "rhys" and
        // contributors {"aria"}. "revenue" also maps to "rhys", and the primary is removed from
        // the contributor set.
        val primary = route(domain)
        val required = (supportingDomains.map { route(it) }.toSet() - primary)
        val now = clock()
        // The id depends only on tenant, mode and key, so replaying a key always targets the same
        // objective.
        val objective = CompanyObjective(
            objectiveId = "CO-${Companion.hash("${context.tenantId}:${mode.name}:$key")}",
            title = title.trim(), description = description.trim(), objectiveType = CompanyScope.OPERATIONAL,
            requestedBy = context.human.userId, requiredDomains = required + primary, leadExecutive = primary,
            contributingExecutives = required, evidence = evidenceRefs.distinct(), expectedOutcome = listOf(businessOutcome.trim()),
            constraints = listOf("Stop at the owning executive's authority boundary; consequential actions stay governed."), priority = CompanyPriority.MEDIUM,
            budgetClass = CompanyBudgetClass.NO_COST, riskClass = CompanyRiskClass.NO_RISK, privacyClassification = CompanyPrivacyClassification.INTERNAL,
            lifecycleStage = CompanyObjectiveLifecycle.PROPOSED, idempotencyKey = key, reviewCadenceId = "company-$key", createdAt = now, updatedAt = now,
            tenantId = context.tenantId, dataMode = mode, businessOutcome = businessOutcome.trim(),
        )
        // The complete objective is scanned before the transaction opens.
        SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), objective))
        coordination.transaction {
            val existing = coordination.loadObjectiveForTenant(objective.objectiveId, context.tenantId)
            if (existing != null) {
                // A replay must match title, description, outcome, required owners and evidence.
                // Other fields are not compared, and the stored objective is returned as it is.
                require(existing.title == objective.title && existing.description == objective.description && existing.businessOutcome == objective.businessOutcome && existing.requiredDomains == objective.requiredDomains && existing.evidence == objective.evidence) { "Idempotency key was reused for a different objective" }
                existing
            } else {
                // Owner registration is checked only when inserting, so a replay of an existing
                // objective skips this lookup.
                require((required + primary).all { executives.loadInstance(it) != null }) { "Objective owners must be registered" }
                coordination.upsertObjective(objective)
                objective
            }
        }
    }

    // Moves an objective to a new lifecycle stage with added evidence, under an OWNER or OPERATOR,
    // inside a coordination transaction.
    fun transitionObjective(context: HqAccessContext, mode: CompanyDataMode, objectiveId: String, status: CompanyObjectiveLifecycle, evidenceRefs: List<String>): CompanyObjective = audited(context, mode, "OBJECTIVE_TRANSITION", objectiveId) {
        requireOperator(context)
        require(evidenceRefs.isNotEmpty()) { "Objective transitions require evidence" }
        coordination.transaction {
            val current = requireObjective(context, mode, objectiveId)
            require(current.lifecycleStage.canTransitionTo(status)) { "Invalid objective transition" }
            // Completion needs every key result COMPLETED, every latest dependency satisfied, no
            // latest decision PENDING, and every latest conflict resolved. Only events tied to
            // this objective are examined, and an empty list passes each check.
            if (status == CompanyObjectiveLifecycle.COMPLETED) {
                require(current.keyResults.all { it.status == CompanyKeyResultStatus.COMPLETED }) {
                    "Key results are incomplete"
                }
                val events = repository.events(context.tenantId, mode).filter { it.objectiveId == objectiveId }
                require(
                    latestDependencies(events).all { it.satisfied }
                ) { "Objective dependencies are unresolved" }
                require(
                    latestDecisions(events).none { it.status == FounderDecisionState.PENDING }
                ) { "Founder decisions remain pending" }
                require(
                    latestConflicts(events).all { it.resolution != null }
                ) { "Executive conflicts remain unresolved" }
            }
            // New evidence is merged without repeats, and the revision is incremented so that
            // updateObjective's revision check sees the change.
            val updated = current.copy(
                    lifecycleStage = status,
                    evidence = (current.evidence + evidenceRefs).distinct(),
                    updatedAt = clock(),
                    revision = current.revision + 1,
                )
            SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), updated))
            coordination.upsertObjective(updated)
            updated
        }
    }

    // A founder-only edit of an objective's text, owners, key results and archive state. It uses
    // an expected revision to reject edits based on stale data.
    fun updateObjective(
        context: HqAccessContext,
        objectiveId: String,
        request: CompanyObjectiveUpdateRequest,
    ): CompanyObjective = audited(context, request.dataMode, "OBJECTIVE_UPDATE", objectiveId) {
        requireFounder(context)
        require(
            request.title.isNotBlank() && request.title.length <= 300 &&
                request.description.isNotBlank() && request.description.length <= 8000 &&
                request.businessOutcome.isNotBlank() && request.businessOutcome.length <= 2000 &&
                request.evidenceRefs.isNotEmpty() && request.evidenceRefs.size <= 100 &&
                request.evidenceRefs.all { it.isNotBlank() && it.length <= 2000 }
        ) { "An evidenced, bounded objective update is required" }
        // Owners are the contributors plus the lead. Each must be a roster key with a registered
        // runtime, and "calder" is refused by requireProvenOwner.
        val owners = request.contributingExecutives + request.leadExecutive
        require(owners.all { it in roster && executives.loadInstance(it) != null }) {
            "Objective owners must be registered"
        }
        owners.forEach(::requireProvenOwner)
        require(
            request.keyResults.size <= 30 &&
                request.keyResults.map { it.keyResultId }.distinct().size == request.keyResults.size
        ) { "Invalid key-result set" }
        request.keyResults.forEach {
            // Key-result ids are 1 to 128 letters, digits, underscores or hyphens, and must be
            // unique within the request.
            require(it.keyResultId.matches(Regex("[A-Za-z0-9_-]{1,128}")) && it.title.isNotBlank() && it.title.length <= 300) {
                "A bounded key result is required"
            }
            require(it.evidenceRefs.size <= 100 && it.evidenceRefs.all { evidence -> evidence.isNotBlank() && evidence.length <= 2000 }) {
                "Invalid key-result evidence"
            }
            // A key result marked COMPLETED must carry at least one evidence reference.
            require(it.status != CompanyKeyResultStatus.COMPLETED || it.evidenceRefs.isNotEmpty()) {
                "Completed key results require evidence"
            }
        }
        coordination.transaction {
            val current = requireObjective(context, request.dataMode, objectiveId)
            // Example: two editors load revision 3 and the first save makes it 4. The second
            // request still expects 3, so it is rejected and must reload.
            require(current.revision == request.expectedRevision) { "Objective changed. Reload before saving." }
            // A completed objective keeps only completed key results and cannot drop the ones it had.
            require(
                current.lifecycleStage != CompanyObjectiveLifecycle.COMPLETED ||
                    (request.keyResults.all { it.status == CompanyKeyResultStatus.COMPLETED } &&
                        (current.keyResults.isEmpty() || request.keyResults.isNotEmpty()))
            ) { "Completed objective key results must remain complete" }
            // Archiving keeps the first archive time, and un-archiving clears it. A review date
            // must be ISO-8601 text that Instant.parse accepts, otherwise parsing throws. The lead
            // is removed from the stored contributor list.
            val updated = current.copy(
                title = request.title.trim(),
                description = request.description.trim(),
                businessOutcome = request.businessOutcome.trim(),
                assignedExecutives = owners,
                leadExecutive = request.leadExecutive,
                contributingExecutives = request.contributingExecutives - request.leadExecutive,
                priorityRank = request.priority,
                reviewAt = request.reviewDate?.let(Instant::parse),
                keyResults = request.keyResults,
                evidence = (current.evidence + request.evidenceRefs).distinct(),
                archivedAt = if (request.archived) current.archivedAt ?: clock() else null,
                updatedAt = clock(),
                revision = current.revision + 1,
            )
            SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), updated))
            coordination.upsertObjective(updated)
            updated
        }
    }

    // Audited entry point. The founder check and the append happen inside resolveDecisionEvent.
    fun resolveDecision(context: HqAccessContext, mode: CompanyDataMode, decisionId: String, key: String, status: FounderDecisionState, outcome: String): CompanyOperatingEvent = audited(context, mode, "DECISION_RESOLVE") {
        resolveDecisionEvent(context, status, outcome, mode, key, decisionId)
    }

    // Lets an OWNER or OPERATOR append an arbitrary payload under a deduplication key. The
    // optional parent links the event into an existing chain.
    fun append(context: HqAccessContext, mode: CompanyDataMode, key: String, objectiveId: String?, payload: CompanyOperatingPayload, parentEventId: String? = null): CompanyOperatingEvent = audited(context, mode, "EVENT_APPEND", objectiveId) {
        requireOperator(context)
        require(key.isNotBlank() && key.length <= 128) { "A bounded deduplication key is required" }
        repository.transaction {
            appendEvent(objectiveId, context, mode, key, parentEventId, payload)
        }
    }

    // Builds a daily or weekly review from a full workspace. workspace is itself audited and
    // delegates to every roster executive except "colter", so each review records an extra
    // WORKSPACE run.
    fun review(context: HqAccessContext, mode: CompanyDataMode, weekly: Boolean): CompanyOperatingPayload.Review =
        audited(context, mode, if (weekly) "WEEKLY_REVIEW" else "DAILY_BRIEF", null) {
            val ws = workspace(context, mode)
            val end = clock()
            // The period is the last 7 days or the last day before the current clock, and both
            // ends are included in the filter below.
            val start = end.minus(if (weekly) 7.days else 1.days)
            val changed = ws.activity.filter { it.createdAt >= start && it.createdAt <= end }
            val conductorSnap = conductor?.status(context.tenantId)
            // There are three conductor lines when a conductor is present and none otherwise. The
            // first line is reused in the opening section.
            val conductorLines =
                conductorSnap?.let { s ->
                    listOf(
                        "Conductor operating loop: ${s.items.size} tracked item(s), " +
                            "${s.currentActiveRuns}/${s.maxConcurrentActiveRuns} active, " +
                            "${s.waitingApprovalsCount} awaiting Founder approval.",
                        "Safety & budget guardrails: kill switch ${if (s.killSwitchActive) "ACTIVE (${s.killSwitchReason ?: "operator hold"})" else "READY"}, " +
                            "extra GitHub Actions spend ${s.budget.spentAdditionalGithubActionsUsd}/${s.budget.additionalGithubActionsUsdMax} USD, " +
                            "paid GPUs ${s.budget.activePaidGpuCount}/${s.budget.activePaidGpuMax}.",
                        "Operating levels (#250): ${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.DELEGATED_LOW_RISK }} delegated low-risk, " +
                            "${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE }} supervised reversible, " +
                            "${s.operatingLevels.count { it.level == ExecutiveOperatingLevel.ADVISORY_ONLY }} advisory-only.",
                    )
                }.orEmpty()
            // A linked map keeps the sections in insertion order.
            val sections = linkedMapOf(
                "COLTER TODAY" to conductorLines.take(1) +
                    ws.priorities.take(3).map { "${it.band}: ${it.objectiveId}, ${it.ownerExecutive}: ${it.explanation}" },
                "Conductor & autonomy telemetry" to conductorLines.ifEmpty { listOf("Conductor engine telemetry not bound in this runtime scope.") },
                "What changed" to changed.map { "${it.createdAt}: ${if (it.payload is CompanyOperatingPayload.NativeActivity) memorySummary(it) else it.payload}" }
                    .ifEmpty { listOf("No recorded company coordination changes in this period.") },
                "Objectives" to ws.objectives.map { "${it.title}: ${it.lifecycleStage}" },
                "Founder decisions" to ws.decisions.map { it.question },
                "Blockers" to ws.blockers,
                "Risks" to ws.inputs.flatMap { it.risks },
                "Next actions" to ws.inputs.flatMap { it.recommendations },
            )
            // One extra section per executive input, titled by the executive's roster entry.
            ws.inputs.forEach { input ->
                sections[roster.getValue(input.executiveId).title] = input.facts.ifEmpty { listOf("UNKNOWN: no current source facts.") }
            }
            CompanyOperatingPayload.Review(start, end, weekly, sections, ws.evidenceRefs)
        }

    /** Status snapshot for the Conductor operating loop. */
    fun conductorStatus(context: HqAccessContext, mode: CompanyDataMode = CompanyDataMode.LIVE): ConductorStatusSnapshot =
        audited(context, mode, "CONDUCTOR_STATUS", null) {
            // Reading conductor status needs OWNER or OPERATOR, and a missing conductor fails with
            // the configured-engine message.
            requireOperator(context)
            requireNotNull(conductor) { "Conductor operating engine is not configured" }.status(context.tenantId)
        }

    // Scans the title and description, then hands the item to the conductor together with the
    // tenant and acting user.
    fun conductorIntake(
        context: HqAccessContext,
        mode: CompanyDataMode,
        request: ConductorIntakeRequest,
    ): ConductorWorkItem = audited(context, mode, "CONDUCTOR_INTAKE", null) {
        requireOperator(context)
        SecretScrubGuard.requireClear(request.title)
        SecretScrubGuard.requireClear(request.description)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.intake(
            context.tenantId,
            context.human.userId,
            request,
        )
    }

    fun conductorAdvance(
        context: HqAccessContext,
        mode: CompanyDataMode,
        itemId: String,
        request: ConductorAdvanceRequest,
    ): ConductorWorkItem = audited(context, mode, "CONDUCTOR_ADVANCE", null) {
        requireOperator(context)
        // Only the note is scanned. The item id and the rest of the request pass to the conductor
        // unchanged.
        SecretScrubGuard.requireClear(request.note)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.advance(
            context.tenantId,
            context.human.userId,
            itemId,
            request,
        )
    }

    fun conductorKillSwitch(
        context: HqAccessContext,
        mode: CompanyDataMode,
        request: ConductorKillSwitchRequest,
    ): ConductorStatusSnapshot = audited(context, mode, "CONDUCTOR_KILL_SWITCH", null) {
        // The caller is passed as a human admin along with their actual role memberships, so the
        // conductor's own rules decide whether the change is allowed.
        requireOperator(context)
        SecretScrubGuard.requireClear(request.reason)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.updateKillSwitch(
            context.tenantId,
            ActorKind.HUMAN_ADMIN,
            context.human.roleMemberships.toSet(),
            context.human.userId,
            request,
        )
    }

    fun operatingLevels(
        context: HqAccessContext,
        mode: CompanyDataMode = CompanyDataMode.LIVE,
    ): List<ExecutiveOperatingLevelRecord> = audited(context, mode, "OPERATING_LEVELS_LIST", null) {
        // Listing needs OWNER or OPERATOR.
        requireOperator(context)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.listOperatingLevels(context.tenantId)
    }

    fun updateOperatingLevel(
        context: HqAccessContext,
        mode: CompanyDataMode,
        executiveId: String,
        request: ExecutiveOperatingLevelUpdateRequest,
    ): ExecutiveOperatingLevelRecord = audited(context, mode, "OPERATING_LEVEL_UPDATE", null) {
        // Changing an operating level needs OWNER, which is stricter than listing. The conductor
        // also receives the caller's roles.
        requireFounder(context)
        SecretScrubGuard.requireClear(request.reason)
        requireNotNull(conductor) { "Conductor operating engine is not configured" }.updateOperatingLevel(
            context.tenantId,
            executiveId,
            ActorKind.HUMAN_ADMIN,
            context.human.roleMemberships.toSet(),
            context.human.userId,
            request,
        )
    }

    // Usage report: checks the requested period and scope, gathers runs, objectives, events and
    // readiness failures, and assembles the per-executive rows and the company totals.
    fun usage(context: HqAccessContext, mode: CompanyDataMode, from: Instant, to: Instant, objectiveId: String?): CompanyUsage =
        audited(context, mode, "USAGE", objectiveId) {
            // from must come before to, and the span may be at most 93 days. Exactly 93 days
            // passes, while 93 days plus one millisecond fails.
            require(from < to && to - from <= 93.toDuration(DurationUnit.DAYS)) { "Usage period must be positive and no longer than 93 days" }
            objectiveId?.let { requireObjective(context, mode, it) }
            val runs = repository.runs(context.tenantId, mode, from, to)
                .filter { objectiveId == null || it.objectiveId == objectiveId }
            // Native department usage is company-wide only, so an objective filter leaves every
            // department on its placeholder row.
            val executiveUsage = if (objectiveId == null) source.usage(context, mode, from, to) else emptyList()
            // Native rows must be one per executive, belong to the roster, exclude "colter", and
            // match this tenant and mode, otherwise the report fails.
            check(
                executiveUsage.map { it.executiveId }.distinct().size == executiveUsage.size &&
                    executiveUsage.all {
                        it.executiveId in roster && it.executiveId != "colter" &&
                            it.tenantId == context.tenantId && it.dataMode == mode
                    },
            ) { "Native usage context mismatch" }
            val objectives = coordination.listObjectivesForTenant(context.tenantId)
                .filter { it.dataMode == mode && (objectiveId == null || it.objectiveId == objectiveId) }
            val events = repository.events(context.tenantId, mode).filter { objectiveId == null || it.objectiveId == objectiveId }
            val readiness = events.mapNotNull { it.payload as? CompanyOperatingPayload.Readiness }
            // Readiness proofs count when verified inside the half-open window from from up to,
            // but not including, to.
            val proofsInPeriod = readiness.filter { it.proof.verifiedAt >= from && it.proof.verifiedAt < to }
            // A proof counts as failed when any of its checks is false.
            val failedProofs = proofsInPeriod.filter { it.proof.checks.any { check -> !check.value } }
            // Every roster executive except "colter" gets a row. Executives without native usage
            // get an empty row whose unknown note explains why.
            val departments = roster.keys.filterNot { it == "colter" }.map { id ->
                val department = executiveUsage.firstOrNull { it.executiveId == id } ?: CompanyExecutiveUsage(
                    id,
                    context.tenantId,
                    mode,
                    unknowns = listOf(
                        if (objectiveId == null) "No supported native run projection is available for this executive and mode."
                        else "Native runs have no durable company-objective attribution; company-wide counters were not substituted.",
                    ),
                )
                // Completion is judged by updatedAt, so an objective completed earlier but edited
                // inside the window is counted in this period.
                val completed = objectives.filter {
                    it.leadExecutive == id && it.lifecycleStage == CompanyObjectiveLifecycle.COMPLETED &&
                        it.updatedAt >= from && it.updatedAt < to
                }
                val failed = failedProofs.filter { it.executiveId == id }
                // Each department gets two count facts, plus one status fact for "calder".
                // Evidence from completed objectives and failed proofs is merged without repeats.
                department.copy(
                    performanceFacts = department.performanceFacts +
                        "Company objectives recorded COMPLETED in this period: ${completed.size}. Lifecycle completion is not independent proof of outcome quality." +
                        "Failed readiness records in this period: ${failed.size}; later recovery is assessed separately." +
                        if (id == "calder") listOf("CALDER remains REMEDIATION_REQUIRED after the failed independent audit; no material financial delegation or self-clearance.") else emptyList(),
                    evidenceRefs = (department.evidenceRefs + completed.flatMap { it.evidence } + failed.flatMap { it.proof.evidenceRefs } +
                        if (id == "calder") listOf("operator-directive:colter-eos-01:calder-independent-evaluation") else emptyList()).distinct(),
                    unknowns = department.unknowns +
                        "Accuracy, rework, blocked time, decision usefulness and cost efficiency remain UNKNOWN unless independently evidenced; run volume is not a performance score.",
                )
            }
            // The COLTER totals count only coordination runs: the number of runs, those with
            // outcome "FAILED", and the summed duration in milliseconds. The three nulls are left
            // unset.
            val report = CompanyUsage("colter", from, to, objectiveId, runs.size,
                runs.count { it.outcome == "FAILED" }, runs.sumOf { it.durationMs }, null, null, null,
                listOf("COLTER counters describe coordination runs only. Department counters retain their native provenance and are not added into a misleading company total.",
                    "Measured tokens and cost are UNKNOWN: no verified provider usage or billing is attached. Character-based estimates and default zero costs are not measured usage.",
                    "Activity is not a measure of outcome quality or financial accuracy."), context.tenantId, mode, departments)
            // The whole report is scanned before it is returned.
            SecretScrubGuard.requireClear(json.encodeToString(report)); report
        }

    // Builds the workspace for a tenant and mode from the given inputs, the ledger, the objectives
    // of this mode, native handoffs, all registered runtimes, deployment identifiers and the
    // current time.
    private fun project(
        context: HqAccessContext,
        mode: CompanyDataMode,
        inputs: List<CompanyExecutiveInput>,
    ): CompanyWorkspace {
        // Ingestion runs first, so newly observed native events are already in the ledger read on
        // the next line.
        ingestNativeEvents(context, mode, source.events(context, mode))
        val events = repository.events(context.tenantId, mode)
        val coordinationObjectives = coordination.listObjectivesForTenant(context.tenantId).filter { it.dataMode == mode }
        // Native handoffs are checked and scanned but never stored. They reach only the
        // projection.
        val nativeHandoffs = source.handoffs(context, mode)
        check(nativeHandoffs.all { it.tenantId == context.tenantId && it.dataMode == mode }) {
            "Native handoff context mismatch"
        }
        nativeHandoffs.forEach { SecretScrubGuard.requireClear(json.encodeToString(it)) }
        return CompanyOperatingPolicy.workspace(
            context.tenantId,
            mode,
            inputs,
            coordinationObjectives,
            events,
            nativeHandoffs,
            executives.loadAllInstances(),
            deployedSource(),
            deployedImage(),
            clock(),
        )
    }

    // Stores native source observations as ledger events. Accepted kinds are NativeActivity, and
    // Conflict whose id carries the closure prefix. An activity is skipped when it is unchanged
    // since its last stored observation, and a closure conflict is skipped when already stored.
    private fun ingestNativeEvents(
        context: HqAccessContext,
        mode: CompanyDataMode,
        records: List<CompanyOperatingEvent>,
    ) {
        // A batch over 150 records is rejected as a whole instead of being truncated.
        require(records.size <= 150) { "Native company projection exceeded its observation bound" }
        // Every record is validated and scanned before any is stored, so one bad record stores
        // nothing from the batch.
        records.forEach { record ->
            val contextMatches = record.tenantId == context.tenantId && record.dataMode == mode && record.objectiveId == null
            val sourceMatches = record.payload is NativeActivity ||
                (record.payload as? Conflict)?.conflictId?.startsWith("native-security-closure:") == true
            check(contextMatches && sourceMatches) {
                "Native company event context or source kind mismatch"
            }
            SecretScrubGuard.requireClear(json.encodeToString(record))
        }
        if (records.isEmpty()) return
        repository.transaction {
            // Appended events are added to this list, so later records in the same batch compare
            // against earlier ones.
            val existing = repository.events(context.tenantId, mode).toMutableList()
            records.forEach { candidate ->
                val activity = candidate.payload as? NativeActivity
                // The last stored activity with the same source reference. Inside this lambda,
                // source names that event and not the constructor's source.
                val source = activity?.let {
                    existing.lastOrNull { event ->
                        (event.payload as? NativeActivity)?.sourceRef == it.sourceRef
                    }
                }
                // An observation that differs from the last one only in its source timestamp is skipped.
                val sourceUnchanged = source?.let {
                    (it.payload as? NativeActivity)?.copy(
                        sourceUpdatedAt = activity!!.sourceUpdatedAt,
                        firstObservation = activity.firstObservation,
                    ) == activity
                } == true
                val systemClosure = candidate.payload as? Conflict
                // Example: a stored observation that differs only in sourceUpdatedAt or
                // firstObservation compares equal after the copy, so nothing is appended.
                if (sourceUnchanged) return@forEach
                if (systemClosure != null && existing.any {
                        (it.payload as? Conflict)?.conflictId == systemClosure.conflictId
                    }
                ) return@forEach
                // firstObservation is recomputed here: it is true only when no earlier activity
                // with this source reference exists.
                val payload = activity?.copy(
                    firstObservation = source == null,
                ) ?: candidate.payload
                // System-authored validation against the ledger so far. Its approver check demands
                // a founder.
                CompanyOperatingPolicy.validatePayload(
                    payload,
                    existing,
                    null,
                    clock(),
                    ColterManifest.manifest.approvalRules.approvalRequiredActions,
                    systemAuthored = true,
                    verifyApproverAuthority = { requireFounder(context) },
                )
                // Executive observations get hop 1 with the executive and "colter" as
                // participants, while "colter" observations get hop 0.
                val origin = activity?.executiveId ?: "colter"
                // The actor is the calling user. A repeated source reuses its earlier correlation
                // id and takes that event as its parent, and the deduplication key hashes the
                // parent id together with the payload JSON.
                val event = CompanyOperatingEvent(
                    opaqueId(),
                    context.tenantId,
                    mode,
                    context.human.userId,
                    null,
                    source?.correlationId ?: opaqueId(),
                    origin,
                    if (origin == "colter") 0 else 1,
                    4,
                    if (origin == "colter") listOf("colter")
                    else listOf(origin, "colter"),
                    hash("native:${source?.eventId}:${json.encodeToString(payload)}"),
                    source?.eventId,
                    payload,
                    clock(),
                )
                repository.append(event)
                existing += event
            }
        }
    }

    /** Resolves a pending decision by appending its resolved copy as a child of the latest decision event. */
    private fun resolveDecisionEvent(
        context: HqAccessContext,
        status: FounderDecisionState,
        outcome: String,
        mode: CompanyDataMode,
        key: String,
        decisionId: String,
    ): CompanyOperatingEvent {
        // Only an OWNER can resolve, and the new status must differ from PENDING.
        requireFounder(context)
        require(status != FounderDecisionState.PENDING) { "A resolution must decide the decision" }
        require(key.isNotBlank() && key.length <= 128) { "A bounded deduplication key is required" }
        require(outcome.isNotBlank() && outcome.length <= 2_000) { "A bounded decision outcome is required" }
        return repository.transaction {
            // The resolution is made against the latest version of the decision in this tenant and
            // mode.
            val latest = repository.events(context.tenantId, mode)
                .lastOrNull { (it.payload as? CompanyOperatingPayload.Decision)?.decisionId == decisionId }
                ?: throw IllegalArgumentException("Decision not found in this tenant and mode")
            val decision = latest.payload as CompanyOperatingPayload.Decision
            // The latest version becomes the parent, so the correlation is kept and the hop grows
            // with each resolution. Starting from a root decision at hop 0, resolutions can go to
            // hop 4, and after that one more fails in appendEvent.
            appendEvent(latest.objectiveId, context, mode, key, latest.eventId, decision.copy(status = status, outcome = outcome.trim()))
        }
    }

    /**
     * Appends one ledger event. A repeated key returns the stored event when the content matches
     * and is refused when it differs; an open dependency that would close a cycle is refused.
     */
    private fun appendEvent(
        objectiveId: String?,
        context: HqAccessContext,
        mode: CompanyDataMode,
        key: String,
        parentEventId: String?,
        payload: CompanyOperatingPayload,
    ): CompanyOperatingEvent {
        // A referenced objective must exist in this mode, and the payload is scanned before any
        // ledger read.
        objectiveId?.let { requireObjective(context, mode, it) }
        SecretScrubGuard.requireClear(json.encodeToString(payload))
        val events = repository.events(context.tenantId, mode)
        // The key is scoped by tenant and mode, so the same caller key in another mode is a
        // different event.
        val deduplicationKey = hash("event:${context.tenantId}:${mode.name}:$key")
        // A replay must match payload, objective and parent exactly. The stored event is then
        // returned without validation or a new append.
        events.firstOrNull { it.deduplicationKey == deduplicationKey }?.let { existing ->
            require(existing.payload == payload && existing.objectiveId == objectiveId && existing.parentEventId == parentEventId) {
                "Event request key content conflict"
            }
            return existing
        }
        // The parent must be an event of this tenant and mode, otherwise the append fails.
        val parent = parentEventId?.let { id -> events.firstOrNull { it.eventId == id } ?: throw IllegalArgumentException("Parent event not found") }
        val correlationId = parent?.correlationId ?: opaqueId()
        // Only an unsatisfied dependency is checked for cycles. reaches receives the other open
        // dependencies, the new target and the new source, and a true result rejects the edge.
        // Earlier versions with the same id are excluded, so re-recording a dependency does not
        // collide with itself.
        if (payload is CompanyOperatingPayload.Dependency && !payload.satisfied) {
            val open = latestDependencies(events).filter { !it.satisfied && it.dependencyId != payload.dependencyId }
            if (CompanyOperatingPolicy.reaches(open, payload.toExecutive, payload.fromExecutive)) {
                throw CompanyDependencyCycleRejected(payload, correlationId)
            }
        }
        // Validation runs against the ledger as read before this event. Its approver check demands
        // a founder.
        validatePayload(context, payload, events, objectiveId)
        // The executive that originates the event depends on the payload kind. Kinds without a
        // named executive default to "colter".
        val source = when (payload) {
            is CompanyOperatingPayload.Decision -> payload.ownerExecutive
            is CompanyOperatingPayload.Handoff -> payload.sourceExecutive
            is CompanyOperatingPayload.Dependency -> payload.fromExecutive
            is CompanyOperatingPayload.Readiness -> payload.executiveId
            else -> "colter"
        }
        // Example: no parent gives hop 0, a parent at hop 3 gives 4 and is accepted, and a parent
        // at hop 4 gives 5 and is rejected.
        val hop = (parent?.hop ?: -1) + 1
        require(hop <= MAX_HOPS) { "Event chain exceeds $MAX_HOPS hops" }
        val draft = CompanyOperatingEvent(
            opaqueId(), context.tenantId, mode, context.human.userId, objectiveId, correlationId, source, hop,
            MAX_HOPS, emptyList(), deduplicationKey, parentEventId, payload, clock(),
        )
        // Participants are derived from the payload and sorted, which is why the event is first
        // built as a draft.
        val event = draft.copy(participants = draft.eventExecutives().sorted())
        repository.append(event)
        return event
    }

    // User-authored validation. Unlike ingestion, it passes the objective id and leaves
    // systemAuthored at its default.
    private fun validatePayload(
        context: HqAccessContext,
        payload: CompanyOperatingPayload,
        events: List<CompanyOperatingEvent>,
        objectiveId: String?,
    ) {
        CompanyOperatingPolicy.validatePayload(
            payload,
            events,
            objectiveId,
            clock(),
            ColterManifest.manifest.approvalRules.approvalRequiredActions,
            verifyApproverAuthority = { requireFounder(context) },
        )
    }

    // Asks one executive for input and checks that the answer belongs to the requested executive,
    // tenant and mode. "calder" is handled specially.
    private fun delegate(
        context: HqAccessContext,
        mode: CompanyDataMode,
        id: String,
        question: String,
    ): CompanyExecutiveInput {
        if (id == "calder") {
            val financial = source.corporateFinanceBriefing(context, mode, question)
            if (financial != null) {
                // A finance briefing is accepted only as a SOURCE_SNAPSHOT for "calder" in this
                // tenant and mode. Any mismatch fails the whole operation.
                check(
                    financial.executiveId == "calder" &&
                        financial.tenantId == context.tenantId &&
                        financial.dataMode == mode &&
                        financial.contributionKind == CompanyContributionKind.SOURCE_SNAPSHOT,
                ) { "CALDER corporate finance briefing context mismatch" }
                SecretScrubGuard.requireClear(json.encodeToString(financial))
                return financial
            }
            // With no briefing, "calder" returns a fixed UNAVAILABLE input carrying its constraint
            // facts and the directive reference.
            return CompanyExecutiveInput(
                executiveId = id,
                tenantId = context.tenantId,
                dataMode = mode,
                facts = listOf("CALDER is constrained after a failed independent audit."),
                assessments = emptyList(),
                risks = listOf("Financial conclusions and cross-tenant financial operations have not been independently re-proven."),
                recommendations = listOf("Remediate and independently re-evaluate CALDER; retain material financial decisions with the founder."),
                evidenceRefs = listOf("operator-directive:colter-eos-01:calder-independent-evaluation"),
                producedAt = clock(),
                contributionKind = CompanyContributionKind.UNAVAILABLE,
            )
        }
        val input = source.consult(context, mode, id, question)
        check(input.executiveId == id && input.tenantId == context.tenantId && input.dataMode == mode) {
            "Executive source context mismatch"
        }
        SecretScrubGuard.requireClear(json.encodeToString(input))
        return input
    }

    // A missing objective and one in another mode give the same error, so the response does not
    // reveal objectives from other modes.
    private fun requireObjective(context: HqAccessContext, mode: CompanyDataMode, id: String): CompanyObjective =
        coordination.loadObjectiveForTenant(id, context.tenantId)
            ?.takeIf { it.dataMode == mode }
            ?: throw IllegalArgumentException("Objective not found in this tenant and mode")

    // OWNER satisfies this check as well as OPERATOR.
    private fun requireOperator(context: HqAccessContext) {
        if (!context.human.hasRole(HumanRole.OWNER) && !context.human.hasRole(HumanRole.OPERATOR)) {
            throw CompanyOperatingDenied("Company coordination writes require OWNER or OPERATOR authority")
        }
    }

    // Only OWNER counts as founder here.
    private fun requireFounder(context: HqAccessContext) {
        if (!context.human.hasRole(HumanRole.OWNER)) {
            throw CompanyOperatingDenied("A verified founder is required; caller-selected identity is not authority")
        }
    }

    // Runs the block and records an operating run with its outcome, evidence and involved executives.
    private fun <T> audited(
        context: HqAccessContext,
        mode: CompanyDataMode,
        operation: String,
        objectiveId: String? = null,
        block: () -> T,
    ): T {
        // Context is checked before timing starts and outside the try, so a caller without access
        // gets no run recorded.
        requireContext(context, mode)
        objectiveId?.let { SecretScrubGuard.requireClear(it) }
        // The outcome stays "FAILED" unless the block returns normally.
        val start = System.nanoTime(); var outcome = "FAILED"
        var evidenceRefs = emptyList<String>(); var executivesInvolved = emptyList<String>()
        // A fresh correlation id is used unless the result is an objective or event that carries
        // its own.
        var correlationId: String = opaqueId()
        var recordedObjectiveId = objectiveId
        var recordedOperation = operation
        try {
            val result = block()
            // Evidence and executives are taken from the result type. Lists, as returned by
            // registry and history, are searched element by element, and any other result records
            // no evidence.
            when (result) {
                is CompanyConsultation -> {
                    evidenceRefs = result.evidenceRefs
                    executivesInvolved = result.executiveInputs.map(CompanyExecutiveInput::executiveId)
                }

                is CompanyWorkspace -> {
                    evidenceRefs = result.evidenceRefs
                    executivesInvolved = result.inputs.map(CompanyExecutiveInput::executiveId)
                }

                is CompanyMemoryPage -> evidenceRefs = result.evidenceRefs
                is CompanyUsage -> evidenceRefs =
                    result.executives.flatMap(CompanyExecutiveUsage::evidenceRefs).distinct()

                is CompanyObjective -> {
                    evidenceRefs = result.evidence
                    correlationId = result.correlationId
                    recordedObjectiveId = result.objectiveId
                }

                is CompanyOperatingEvent -> {
                    evidenceRefs = evidence(result.payload); correlationId = result.correlationId
                }

                is CompanyOperatingPayload.Review -> evidenceRefs = result.evidenceRefs
                is List<*> -> evidenceRefs = result.flatMap {
                    when (it) {
                        is CompanyExecutiveState -> it.evidenceRefs
                        is CompanyOperatingPayload.History -> it.evidenceRefs
                        else -> emptyList()
                    }
                }.distinct()

                else -> {}
            }
            outcome = "SUCCESS"; return result
        } catch (failure: CompanyDependencyCycleRejected) {
            recordedOperation = "DEPENDENCY_CYCLE_REJECTED"
            evidenceRefs = failure.dependency.evidenceRefs
            executivesInvolved =
                listOf(failure.dependency.fromExecutive, failure.dependency.toExecutive)
            correlationId = failure.correlationId
            throw failure
        } finally {
            // The run is written on every exit: success, failure and return@audited. Its duration
            // is elapsed nanoseconds divided by 1,000,000, so it is rounded down to whole
            // milliseconds.
            repository.recordRun(
                CompanyOperatingRun(
                    opaqueId(),
                    context.tenantId,
                    context.human.userId,
                    mode,
                    recordedOperation,
                    recordedObjectiveId,
                    correlationId,
                    outcome,
                    (System.nanoTime() - start) / 1_000_000,
                    executivesInvolved,
                    evidenceRefs,
                    clock(),
                ))
        }
    }

    // Requires a non-blank tenant, membership in that tenant, a session still alive at the current
    // clock, and OWNER or OPERATOR. It also refuses the UNCLASSIFIED mode.
    private fun requireContext(context: HqAccessContext, mode: CompanyDataMode) {
        require(
            context.tenantId.isNotBlank() && context.human.isMemberOf(context.tenantId) && context.human.isSessionAlive(
                clock()
            )
        ) { "Verified application membership and live session are required" }
        requireOperator(context)
        require(mode != CompanyDataMode.UNCLASSIFIED) { "UNCLASSIFIED is not an operating data mode" }
    }
}

/**
 * Presents a recorded run as "colter" native activity. The run's outcome becomes the status and
 * its duration the latency, and the source reference is added once to the node references.
 */
private fun CompanyOperatingRun.nativeActivityPayload(source: String): CompanyOperatingPayload.NativeActivity =
    CompanyOperatingPayload.NativeActivity(
        executiveId = "colter",
        source,
        status = outcome,
        sourceUpdatedAt = occurredAt,
        summary = "$operation: $outcome.",
        nodeRefs = (evidenceRefs + source).distinct(),
        approvalRequired = false,
        actorId = actorId,
        correlationId = correlationId,
        operation = operation,
        latencyMs = durationMs,
    )
