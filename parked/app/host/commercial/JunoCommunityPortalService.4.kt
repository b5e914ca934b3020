package app.host.commercial

import java.time.Instant
import java.util.UUID

class JunoCommunityPortalService(
    private val marketingFoundationService: MarketingFoundationService,
    private val tenantEventPublisher: TenantAuditPublisher?,
    private val workspaceRepository: JunoCommunityWorkspaceRepository = InMemoryJunoCommunityWorkspaceRepository(),
    private val stagedSampleService: JunoStagedSampleService = JunoStagedSampleService(),
    private val auditPublisher: (
        (
            event: String,
            actor: String,
            aggregateId: String,
            payload: Map<String, Any?>,
            scopes: List<String>,
            sensitivity: AuditSensitivity,
        ) -> Unit
    )? = null,
) {

    /**
     * Record a founder action (hold / escalate / approve).
     * Updates the interaction state and saves it under a founder-action event.
     */
    fun recordFounderAction(
        tenantId: String,
        request: JunoFounderActionRequest,
    ): JunoCommunityWorkspaceSnapshotDto {
        // Loading may seed a default state for a tenant with none stored, so the lookup below can
        // succeed on first use.
        val state = loadOrSeedState(tenantId)
        val now = Instant.now().toString()

        // An unknown interactionId throws before any state change or save.
        val targetInt = state.interactions.find { it.interactionId == request.interactionId }
            ?: throw IllegalArgumentException("Unknown JUNO interactionId: ${request.interactionId}")

        // Actions are matched case-insensitively; any other value throws before anything is saved,
        // leaving the stored state unchanged.
        val updatedInteraction = when (request.action.uppercase()) {
            "HOLD_RESPONSE" -> {
                // A blank or null founder note adds no suffix; a non-blank note is trimmed and
                // appended to the follow-up state, e.g. "PAUSED_BY_FOUNDER (Founder note: wait)".
                val noteSuffix = if (!request.founderNote.isNullOrBlank()) " (Founder note: ${request.founderNote.trim()})" else ""
                targetInt.copy(
                    followUpState = "PAUSED_BY_FOUNDER$noteSuffix",
                )
            }
            "ESCALATE_TO_EZRA" -> {
                val noteSuffix = if (!request.founderNote.isNullOrBlank()) " (Founder note: ${request.founderNote.trim()})" else ""
                // Only the first 8 characters of a random UUID are kept, so the handoff id is
                // short but not guaranteed unique; distinct() below only drops exact duplicate
                // strings.
                val ezraHandoffId = "juno-ezra-${UUID.randomUUID().toString().take(8)}"
                targetInt.copy(
                    followUpState = "COMMISSIONED_WITH_EZRA$noteSuffix",
                    relevantExecutiveHandoffs = (targetInt.relevantExecutiveHandoffs + "JUNO -> EZRA ($ezraHandoffId)").distinct(),
                )
            }
            "ESCALATE_TO_RHYS" -> {
                val noteSuffix = if (!request.founderNote.isNullOrBlank()) " (Founder note: ${request.founderNote.trim()})" else ""
                val rhysHandoffId = "juno-rhys-${UUID.randomUUID().toString().take(8)}"
                targetInt.copy(
                    followUpState = "HANDED_OFF_TO_RHYS_INTAKE$noteSuffix",
                    relevantExecutiveHandoffs = (targetInt.relevantExecutiveHandoffs + "JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE ($rhysHandoffId)").distinct(),
                )
            }
            "APPROVE_DRAFT" -> {
                val noteSuffix = if (!request.founderNote.isNullOrBlank()) " (Founder note: ${request.founderNote.trim()})" else ""
                targetInt.copy(
                    followUpState = "FOUNDER_APPROVED_INTERNAL_RECORD$noteSuffix",
                    openQuestions = emptyList(),
                    answersGiven = (targetInt.answersGiven + targetInt.responseDecision.draftResponseOrNextAction).distinct(),
                )
            }
            else -> throw IllegalArgumentException("Unsupported JUNO founder action: ${request.action}")
        }

        // Only the matching interaction is replaced; list order and all other interactions are
        // kept as they were.
        val updatedInteractions = state.interactions.map {
            if (it.interactionId == targetInt.interactionId) updatedInteraction else it
        }
        val updatedState = state.copy(
            interactions = updatedInteractions,
            updatedAt = now,
        )

        // The event type is built from the uppercased action, so "hold_response" and
        // "HOLD_RESPONSE" produce the same event name; the state is saved before the snapshot is
        // rebuilt, so the returned snapshot reflects this action.
        saveState(tenantId = tenantId, state = updatedState, eventType = "JUNO_FOUNDER_ACTION_${request.action.uppercase()}", aggregateId = targetInt.interactionId)
        // The snapshot is reloaded from storage rather than built from updatedState, so it shows
        // whatever saveState persisted.
        return getWorkspaceSnapshot(tenantId)
    }

    /**
     * Builds the JUNO system prompt and a grounded fallback reply for a consultation message.
     */
    fun buildJunoConsultationContext(tenantId: String, message: String): Pair<String, String> {
        val systemPrompt = buildGroundedConsultationContext(tenantId)
        val qaAnswer = queryRelationshipMemory(tenantId, JunoMemoryQueryRequest(question = message))
        val fallbackMessage = buildString {
            append("JUNO (Chief Community Officer) - Grounded Community & Relationship Response:\n")
            append(qaAnswer.answer).append('\n')
            append("Posture: INBOUND_FIRST · LinkedIn Live Community Gate: ")
            append("WAITING_PROVIDER_APPROVAL · Evidence sources: ")
            // When no evidence sources come back, a fixed label is shown so the line never ends
            // empty.
            append(qaAnswer.evidenceSources.joinToString(", ").ifBlank { "ACME Relationship Memory" })
            append('\n')
        }.trim()
        return systemPrompt to fallbackMessage
    }

    fun buildGroundedConsultationContext(tenantId: String): String {
        val snapshot = getWorkspaceSnapshot(tenantId)
        return buildString {
            append("=== JUNO (CHIEF COMMUNITY OFFICER) PRODUCTION OPERATING CONTEXT ===\n")
            append("Mandate: Own ACME's ongoing relationships with people and communities around the company (INBOUND_FIRST).\n")
            append("Do NOT act as a generic social-comment bot or cold-outreach engine. ")
            append("Maintain relationship continuity, classify multi-signal interactions, enforce risk-based response authority, ")
            append("coordinate brand boundaries with EZRA, hand off commercial signals to RHYS (JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE), ")
            append("and feed aggregate audience intelligence to ARIA.\n")
            append("LinkedIn Live Community Integration Gate: ${snapshot.acceptanceMatrix.linkedinLiveCommunityIntegration} ")
            append("(reuses EZRA LinkedIn stack; no second LinkedIn stack).\n")

            append("Identities tracked (${snapshot.identities.size}):\n")
            // Every identity, handoff and ARIA signal is listed in full, so the prompt grows with
            // the tenant's data.
            snapshot.identities.forEach { id ->
                append(
                    "- [${id.identityId}] ${id.displayName} | primary=${id.primaryType} | roles=${id.allRoles.joinToString(",")} | org=${id.linkedOrganisationName ?: "none"} | resolution=${id.resolutionStatus} | interactions=${id.interactionCount}\n"
                )
            }

            append("Recent Interactions (${snapshot.interactions.size}):\n")
            // Only the first five interactions are listed, while the header count still shows the
            // full total.
            snapshot.interactions.take(5).forEach { int ->
                append("- [${int.interactionId}] ${int.personName} (${int.platformChannel}) on '${int.topic}': signals=${int.signals.joinToString(",")}, sentiment=${int.sentiment.category}, decision=${int.responseDecision.decision}, state=${int.followUpState}\n")
            }

            append("RHYS Commercial Handoffs (${snapshot.rhysCommercialHandoffs.size}):\n")
            snapshot.rhysCommercialHandoffs.forEach { h ->
                append("- [${h.handoffId}] ${h.personName} (${h.organisationIfKnown ?: "unknown org"}): ${h.commercialSignal} -> ${h.status}\n")
            }

            append("ARIA Growth Feedback Signals (${snapshot.ariaGrowthFeedbackSignals.size}):\n")
            snapshot.ariaGrowthFeedbackSignals.forEach { s ->
                append("- [${s.signalId}] ${s.category} on '${s.topic}': ${s.observationSummary}\n")
            }
        }
    }

    internal fun classifyInteractionSignals(rawMessage: String): List<JunoInteractionSignalType> {
        // Lowercasing once here makes every keyword check case-insensitive; the keywords
        // themselves must stay lowercase or they will never match.
        val lower = rawMessage.lowercase()
        val signals = mutableListOf<JunoInteractionSignalType>()

        // 1. Spam & Abuse
        if (lower.contains("spam") || lower.contains("buy followers") || lower.contains("crypto giveaway")) {
            signals.add(JunoInteractionSignalType.SPAM)
        }
        if (lower.contains("idiot") || lower.contains("scam") || lower.contains("fraud") || lower.contains("threat")) {
            signals.add(JunoInteractionSignalType.ABUSE)
        }

        // 2. Question
        if (rawMessage.contains("?") || lower.contains("how would") || lower.contains("how does") || lower.contains("can we") || lower.contains("what is") || lower.contains("clarify")) {
            signals.add(JunoInteractionSignalType.QUESTION)
        }

        // 3. Commercial Intent (demo, pricing, invoicing, procurement)
        if (lower.contains("pricing") || lower.contains("price") || lower.contains("quote") || lower.contains("proposal") || lower.contains("purchase order") || lower.contains("po ") || lower.contains("demo") || lower.contains("demonstration") || lower.contains("assessment") || lower.contains("procure") || lower.contains("how would this actually work with our") || lower.contains("credit-release") || lower.contains("invoice")) {
            signals.add(JunoInteractionSignalType.COMMERCIAL_INTENT)
        }

        // 3b. Product Interest
        if (lower.contains("calder") || lower.contains("executive") || lower.contains("platform") || lower.contains("governance") || lower.contains("finance function") || lower.contains("maturity")) {
            signals.add(JunoInteractionSignalType.PRODUCT_INTEREST)
        }

        // 4. Positive Comment
        if (lower.contains("recommend") || lower.contains("impressed") || lower.contains("valuable") || lower.contains("useful") || lower.contains("advocate") || lower.contains("shared with our board") || lower.contains("great clarity") || lower.contains("clarity of") || lower.contains("thank")) {
            signals.add(JunoInteractionSignalType.POSITIVE_COMMENT)
        }

        // 4b. Advocacy
        if (lower.contains("shared with our") || lower.contains("recommend acme") || lower.contains("happy to vouch") || lower.contains("endorsed")) {
            signals.add(JunoInteractionSignalType.ADVOCACY)
        }

        // 5. Feedback
        if (lower.contains("feedback") || lower.contains("suggestion") || lower.contains("prefer") || lower.contains("worked well")) {
            signals.add(JunoInteractionSignalType.FEEDBACK)
        }

        // 6. Feature Request
        if (lower.contains("feature") || lower.contains("roadmap") || lower.contains("add support for") || lower.contains("export")) {
            signals.add(JunoInteractionSignalType.FEATURE_REQUEST)
        }

        // 7. Support Request
        if (lower.contains("support") || lower.contains("portal access") || lower.contains("onboarding step") || lower.contains("login") || lower.contains("help with")) {
            signals.add(JunoInteractionSignalType.SUPPORT_REQUEST)
        }

        // 7b. Partnership Signal
        if (lower.contains("partner") || lower.contains("resell") || lower.contains("advisory firm") || lower.contains("co-deliver")) {
            signals.add(JunoInteractionSignalType.PARTNERSHIP_SIGNAL)
        }

        // 8. Criticism
        if (lower.contains("concern") || lower.contains("disappointed") || lower.contains("skeptical") || lower.contains("fail") || lower.contains("breach") || lower.contains("vulnerability") || lower.contains("misleading") || lower.contains("complaint")) {
            signals.add(JunoInteractionSignalType.CRITICISM)
        }

        // Default fallback
        if (signals.isEmpty()) {
            signals.add(JunoInteractionSignalType.UNKNOWN)
        }

        // Each check adds a different type, so distinct() only guards the order-preserving list
        // against future overlaps; the result is never empty because UNKNOWN is added when nothing
        // matched.
        return signals.distinct()
    }
}
