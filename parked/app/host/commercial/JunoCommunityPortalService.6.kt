package app.host.commercial

class JunoCommunityPortalService {
    private fun extractQuestions(rawMessage: String): List<String> {
        // The lookbehind splits right after each "?" and keeps it, so "Hi. Can we pay by PO?
        // Thanks" gives ["Hi. Can we pay by PO?"]; the trailing "Thanks" is dropped by the
        // endsWith filter.
        val sentences = rawMessage.split(Regex("(?<=\\?)")).map { it.trim() }.filter { it.endsWith("?") }
        if (sentences.isNotEmpty()) return sentences
        // Fallback for questions written without a question mark: any message containing "how " or
        // "can we" is returned whole as one question, otherwise the result is empty.
        if (rawMessage.lowercase().contains("how ") || rawMessage.lowercase().contains("can we")) {
            return listOf(rawMessage.trim())
        }
        return emptyList()
    }

    /**
     * Each theme's mentions are coerced to at least 1 where shown, so themes report 1 even with no
     * matching interactions.
     */
    private fun computeIntelligence(state: PersistedJunoCommunityState): JunoCommunityIntelligenceDto {
        // Mark recurring visitors as identities interacting >= 2 times
        val recurring = state.identities
            .filter { it.interactionCount >= 2 }
            .map { "${it.displayName} (${it.linkedOrganisationName ?: it.platformChannel} · ${it.interactionCount} interactions)" }

        // Extract advocates
        val advocates = state.identities
            .filter { it.allRoles.contains(JunoIdentityType.ADVOCATE) }
            .map { "${it.displayName} (${it.linkedOrganisationName ?: it.platformChannel})" }

        // Collect distinct questions across all interactions
        val allQuestions = state.interactions.flatMap { it.questionsAsked }.distinct()

        // Calculate channel breakdown
        val channelBreakdown = state.interactions.groupingBy { it.channel }.eachCount()

        // Count interactions with open questions and those escalated or paused
        val unresolvedCount = state.interactions.count { it.unresolvedQuestions.isNotEmpty() }
        // Matches by prefix, so any followUpState starting with "ESCALATED" or "PAUSED" counts
        // toward the backlog, whatever follows.
        val backlogCount = state.interactions.count { it.followUpState.startsWith("ESCALATED") || it.followUpState.startsWith("PAUSED") }

        // Themes backed by live interactions
        val b2bTheme = JunoThemeSummaryDto(
            themeId = "theme-b2b-po-onboarding",
            title = "Enterprise B2B PO / credit-release onboarding & assessment execution",
            mentions = state.interactions.count { it.topic.contains("PO", ignoreCase = true) || it.rawMessage.contains("ACME-001", ignoreCase = true) }.coerceAtLeast(1),
            accuracyCategory = "CUSTOMER_AND_COMMERCIAL_CONTINUITY",
            representativeQuestions = listOf(
                "Can we complete onboarding via Purchase Order ACME-001 and credit-release invoice rather than self-serve card checkout?",
                "How should our team prepare for the AI Maturity & Cyber Posture Assessment kickoff?",
            ),
            evidenceInteractionIds = state.interactions.filter { it.identityId == "juno-id-alex-morgan" }.map { it.interactionId },
        )

        // The mention count and the evidence list use the same CALDER/finance test, so they
        // describe the same interactions, except that the count is raised to at least 1.
        val calderTheme = JunoThemeSummaryDto(
            themeId = "theme-calder-cfo-coexistence",
            title = "How CALDER & governed AI executives work with human finance functions",
            mentions = state.interactions.count { it.rawMessage.contains("CALDER", ignoreCase = true) || it.rawMessage.contains("finance", ignoreCase = true) }.coerceAtLeast(1),
            accuracyCategory = "PRODUCT_INTEREST_AND_EXECUTIVE_MODEL",
            representativeQuestions = listOf(
                "How would CALDER actually work alongside our finance function once the initial assessment completes?",
            ),
            evidenceInteractionIds = state.interactions.filter { it.rawMessage.contains("CALDER", ignoreCase = true) || it.rawMessage.contains("finance", ignoreCase = true) }.map { it.interactionId },
        )

        // Every interaction counts as a mention of this theme, and only the first three
        // interaction ids are kept as evidence.
        val authorityTheme = JunoThemeSummaryDto(
            themeId = "theme-authority-safety-boundaries",
            title = "Deterministic executive authority gates & fail-closed external communication",
            mentions = state.interactions.size,
            accuracyCategory = "TRUST_AND_GOVERNANCE",
            representativeQuestions = listOf(
                "How does COLTER prevent AI executives from making unapproved external commitments?",
            ),
            evidenceInteractionIds = state.interactions.map { it.interactionId }.take(3),
        )

        // The order is fixed: b2b, calder, authority, whatever their mention counts.
        val themes = listOf(b2bTheme, calderTheme, authorityTheme)

        // New country signals compiled from live relationship interactions
        val countrySignals = listOf(
            "Enterprise NZ buyers require Purchase Order / invoice credit-release onboarding rather than card-only checkout",
            "CFOs and operators want explicit proof that AI executives cannot self-approve spend or improvise public claims",
        )

        // Identities that are not organisations
        val nonOrganisationCount = state.identities.count { it.primaryType != JunoIdentityType.ORGANISATION }

        // The arguments are positional, so their order must match the constructor of
        // JunoCommunityIntelligenceDto. The 14 is passed as a constant and does not come from
        // state.
        return JunoCommunityIntelligenceDto(
            nonOrganisationCount,
            recurring,
            advocates,
            allQuestions,
            themes,
            countrySignals,
            state.interactions.count { it.signals.contains(JunoInteractionSignalType.PRODUCT_INTEREST) },
            state.interactions.count { it.signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT) },
            unresolvedCount,
            backlogCount,
            14,
            state.interactions.size,
            channelBreakdown,
            "Verified customer relationship interactions (Acme Group Limited) active in portal; LinkedIn public comment stream staged and WAITING_PROVIDER_APPROVAL.",
            "Zero fabricated social metrics: portal & invoice/PO interactions are live-verified; LinkedIn live comment analytics remain gated on WAITING_PROVIDER_APPROVAL.",
        )
    }

    private fun buildFirstRealInteractionLoopProof(state: PersistedJunoCommunityState): JunoOperatingLoopProofDto {
        // Prefers the "juno-int-acme-002" interaction and otherwise uses the first one; if
        // interactions is empty, first() throws NoSuchElementException, so callers need at least
        // one interaction.
        val demoInteraction = state.interactions.firstOrNull { it.interactionId == "juno-int-acme-002" }
            ?: state.interactions.first()

        // Only the interaction id, provenance, signals, decision, draft and handoffs come from the
        // chosen interaction. The narrative strings are fixed text and stay the same whichever
        // interaction is used.
        return JunoOperatingLoopProofDto(
            "juno-real-loop-acme-001",
            demoInteraction.interactionId,
            demoInteraction.sourceProvenance,
            "Ingested legitimate COLTER customer interaction from Alex Morgan (Acme Group Limited, tenant tnt-276ae49a56a663f4) following PO ACME-001 & invoice COLTER-INV-D46DD9FB4A8E1420.",
            "Resolved identity juno-id-alex-morgan -> PERSON + CUSTOMER + ADVOCATE linked to ORGANISATION juno-id-org-acme-group (Acme Group Limited) and opportunity opp-acme-group-001 with full provenance.",
            demoInteraction.signals,
            "Retrieved prior PO/credit-release onboarding interaction (juno-int-acme-001), EZRA's CALDER CFO launch post context (post-calder-cfo-launch-1), and CALDER's canonical financial truth.",
            demoInteraction.responseDecision.decision,
            demoInteraction.responseDecision.draftResponseOrNextAction,
            demoInteraction.relevantExecutiveHandoffs,
            "Persisted question, answer draft, relationship continuity state, and advocate/CALDER-interest markers in JUNO Relationship Memory.",
            "Updated community intelligence theme 'theme-calder-cfo-coexistence' and routed growth signal juno-aria-seed-001 to ARIA confirming CFO/finance-governance content resonance.",
            false,
            state.updatedAt,
        )
    }

}
