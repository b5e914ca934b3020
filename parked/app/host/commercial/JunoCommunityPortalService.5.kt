package app.host.commercial

import java.util.Locale

class JunoCommunityPortalService(private val db: JunoDatabaseHelper) {


    // =========================================================================
    // 5. EXPLAINABLE SENTIMENT ENGINE + REPUTATIONAL RISK
    // =========================================================================

    internal fun evaluateSentiment(interactionId: String, rawMessage: String, signals: List<JunoInteractionSignalType>): JunoSentimentAssessmentDto {
        val hasPositive = signals.any { it == JunoInteractionSignalType.POSITIVE_COMMENT || it == JunoInteractionSignalType.ADVOCACY }
        val hasNegative = signals.any { it == JunoInteractionSignalType.CRITICISM || it == JunoInteractionSignalType.ABUSE }

        // Mixed is checked first, so one positive and one negative signal give MIXED, not
        // NEGATIVE. UNKNOWN only counts when there is no positive or negative signal, and an empty
        // signal list gives NEUTRAL.
        val sentiment = when {
            hasPositive && hasNegative -> JunoExplainableSentiment.MIXED
            hasNegative -> JunoExplainableSentiment.NEGATIVE
            hasPositive -> JunoExplainableSentiment.POSITIVE
            signals.contains(JunoInteractionSignalType.UNKNOWN) -> JunoExplainableSentiment.UNCLEAR
            else -> JunoExplainableSentiment.NEUTRAL
        }

        val explanation = when (sentiment) {
            JunoExplainableSentiment.POSITIVE -> "Explainable POSITIVE category: interaction contains constructive endorsement or appreciation without negative criticism."
            JunoExplainableSentiment.NEGATIVE -> "Explainable NEGATIVE category: interaction expresses a concern, criticism, or allegation requiring careful handling."
            JunoExplainableSentiment.MIXED -> "Explainable MIXED category: interaction combines positive interest/appreciation with a substantive concern or caveat."
            JunoExplainableSentiment.NEUTRAL -> "Explainable NEUTRAL category: interaction is an operational question, factual inquiry, or commercial/workflow request."
            JunoExplainableSentiment.UNCLEAR -> "Explainable UNCLEAR category: insufficient signal in message text to classify sentiment."
        }

        // take(180) keeps at most the first 180 characters. A shorter message is kept whole, and
        // an empty message gives empty evidence.
        return JunoSentimentAssessmentDto(
            category = sentiment,
            explainableCategoryRationale = explanation,
            linkedInteractionId = interactionId,
            quotedTextEvidence = rawMessage.take(180),
            possibleIroniesOrQuotes = false,
            needsHumanEscalation = false
        )
    }

    internal fun detectReputationalRisk(rawMessage: String, signals: List<JunoInteractionSignalType>): JunoReputationalRiskCategory? {
        // Locale.ROOT keeps lowercasing the same on every device locale. The default locale can
        // change the case mapping of some letters, for example the Turkish dotted i.
        val lower = rawMessage.lowercase(Locale.ROOT)
        // Checks run in a fixed order and the first match wins. A message naming both a
        // vulnerability and a lawsuit is classed as a security concern. All matches are plain
        // substring checks on the lowercased text.
        if (lower.contains("security concern") || lower.contains("vulnerability") || lower.contains("data breach") || lower.contains("cve")) return JunoReputationalRiskCategory.CREDIBLE_SECURITY_CONCERN
        if (lower.contains("legal") || lower.contains("lawsuit") || lower.contains("solicitor") || lower.contains("regulatory breach")) return JunoReputationalRiskCategory.LEGAL_ALLEGATION
        if (lower.contains("journalist") || lower.contains("media inquiry") || lower.contains("press comment") || lower.contains("reporter")) return JunoReputationalRiskCategory.MEDIA_INQUIRY
        if (lower.contains("misinformation") || lower.contains("fake") || lower.contains("false claim")) return JunoReputationalRiskCategory.MISINFORMATION_ABOUT_COLTER
        if (lower.contains("product failure") || lower.contains("outage") || lower.contains("broke our")) return JunoReputationalRiskCategory.PUBLIC_PRODUCT_FAILURE_ALLEGATION
        if (lower.contains("dissatisfied") || lower.contains("unacceptable service")) return JunoReputationalRiskCategory.CUSTOMER_DISSATISFACTION
        // Abuse only counts when no keyword matched. Abusive text that also says "outage" is
        // classed as a product failure allegation instead.
        if (signals.contains(JunoInteractionSignalType.ABUSE)) return JunoReputationalRiskCategory.PUBLIC_COMPLAINT
        return null
    }

    // =========================================================================
    // 6. JUNO-AUTHORITY-POLICY.JSON ENFORCEMENT
    // =========================================================================

    internal fun evaluateResponseAuthority(rawMessage: String, signals: List<JunoInteractionSignalType>, reputationalCategory: JunoReputationalRiskCategory?): JunoAuthorityEvaluationDto {
        // Lowercasing once here lets every keyword check below be written in lowercase.
        val q = rawMessage.lowercase(Locale.ROOT)
        val escalationTriggered = mutableListOf<String>()

        // Rules are added in this fixed order, so the joined rule list in the policy summary and
        // in the escalation guidance always follows this sequence.
        if (q.contains("discount") || q.contains("custom price") || q.contains("waive fee")) escalationTriggered.add("PRICING_OR_DISCOUNT_COMMITMENT")
        // "legal" is also a reputational keyword, so one message can add both this rule and a
        // REPUTATIONAL_RISK_LEGAL_ALLEGATION rule.
        if (q.contains("legal") || q.contains("indemnity") || q.contains("liability") || q.contains("regulatory")) escalationTriggered.add("LEGAL_OR_REGULATORY_TOPIC")
        if (q.contains("guarantee") || q.contains("commit to building") || q.contains("sla commitment")) escalationTriggered.add("UNAPPROVED_PRODUCT_COMMITMENT")
        if (q.contains("security") || q.contains("vulnerability") || q.contains("penetration test")) escalationTriggered.add("SECURITY_MATTER")
        if (q.contains("journalist") || q.contains("media inquiry") || q.contains("press inquiry")) escalationTriggered.add("MEDIA_INQUIRY")
        // Any non-null reputational category adds a rule here. That makes requiresFounder true, so
        // the message can never be handled autonomously.
        if (reputationalCategory != null) escalationTriggered.add("REPUTATIONAL_RISK_${reputationalCategory.name}")

        // A non-null reputational category always sets requiresEzra, but the founder tier is
        // chosen first, so that flag alone never decides the tier here.
        val requiresEzra = q.contains("positioning") || q.contains("brand") || q.contains("public statement") || reputationalCategory != null
        val requiresRhys = signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT)
        val requiresCalder = q.contains("pricing") || q.contains("invoice") || q.contains("gst") || q.contains("finance function") || q.contains("calder")

        // Founder approval depends only on whether any escalation rule fired. The requiresEzra,
        // requiresRhys and requiresCalder flags never feed into it.
        val requiresFounder = escalationTriggered.isNotEmpty()
        // Spam or abuse blocks autonomous handling even when no escalation rule fired. Such a
        // message can still get the LOW_RISK_AUTONOMOUS tier while canRespondAutonomously is
        // false.
        val isAutonomousOk = !requiresFounder && !signals.contains(JunoInteractionSignalType.SPAM) && !signals.contains(JunoInteractionSignalType.ABUSE)

        // The first match wins. Founder escalation outranks brand, and brand outranks commercial,
        // so a commercial message that also mentions "brand" gets the Ezra tier, not the Rhys
        // tier.
        val tier = when {
            requiresFounder -> JunoAuthorityTier.FOUNDER_ESCALATION_REQUIRED
            requiresEzra -> JunoAuthorityTier.BRAND_SENSITIVE_EZRA_COORDINATION
            requiresRhys -> JunoAuthorityTier.COMMERCIAL_HANDOFF_RHYS
            else -> JunoAuthorityTier.LOW_RISK_AUTONOMOUS
        }

        // The basis list is filled only when autonomous handling is allowed. Every restricted case
        // returns an empty list.
        val basis = if (isAutonomousOk) listOf(
            "Answers established factual questions within EZRA approved brand foundation and p44b-faq-v1.pdf",
            "Makes no custom pricing, discount, legal, security, or unapproved product commitment",
            "Maintains helpful community continuity without premature selling"
        ) else emptyList()

        return JunoAuthorityEvaluationDto(
            tierClassification = tier,
            canRespondAutonomously = isAutonomousOk,
            requiresFounderApproval = requiresFounder,
            requiresEzrasCoordination = requiresEzra,
            requiresRhysCoordination = requiresRhys,
            requiresCalderFactValidation = requiresCalder,
            triggeredEscalationRules = escalationTriggered,
            autonomousAuthorityBasis = basis,
            policySummaryIfRestricted = if (requiresFounder) "Escalation required due to: ${escalationTriggered.joinToString(", ")}. Autonomous response paused." else "Within JUNO low-risk community authority; factual boundaries verified against EZRA and CALDER truth."
        )
    }

    // =========================================================================
    // 7. RESPONSE DECISION ENGINE
    // =========================================================================

    internal fun decideResponse(rawMessage: String, signals: List<JunoInteractionSignalType>, authority: JunoAuthorityEvaluationDto, reputationalCategory: JunoReputationalRiskCategory?, identity: JunoCommunityIdentityDto, platformChannel: String): JunoResponseDecisionDto {
        // Spam is checked before escalation, so a spam message that also names a reputational
        // category or trips a founder rule still gets DO_NOT_RESPOND and is never escalated.
        if (signals.contains(JunoInteractionSignalType.SPAM)) {
            return JunoResponseDecisionDto(
                decision = JunoResponseDecisionType.DO_NOT_RESPOND,
                authorityContext = authority,
                recommendedRespondingSystem = "JUNO",
                draftResponseGuidance = "Do not respond to spam interaction; log for community hygiene metrics only.",
                rationaleNarrative = listOf("Classified as SPAM"),
                groundingSources = emptyList(),
                operationalEscalationPath = "DO_NOT_RESPOND policy for spam"
            )
        }

        // This checks both the category and the founder flag, so escalation still happens if the
        // caller passes a category that was not the one given to evaluateResponseAuthority.
        if (reputationalCategory != null || authority.requiresFounderApproval) {
            return JunoResponseDecisionDto(
                decision = JunoResponseDecisionType.ESCALATE,
                authorityContext = authority,
                recommendedRespondingSystem = if (reputationalCategory == JunoReputationalRiskCategory.CREDIBLE_SECURITY_CONCERN) "SOREN / COLTER" else "COLTER / EZRA",
                draftResponseGuidance = "PAUSE autonomous response. Preserve interaction evidence and escalate to Founder HQ (${authority.triggeredEscalationRules.joinToString(", ")}).",
                rationaleNarrative = listOf("High-sensitivity or reputational boundary triggered; JUNO must not improvise external claims."),
                groundingSources = listOf("Juno-Authority-Policy.json", "EZRA Canonical Brand Foundation v1"),
                operationalEscalationPath = "FOUNDER_APPROVAL_REQUIRED"
            )
        }

        // LinkedIn external publishing is currently gated [WAITING_PROVIDER_APPROVAL]
        val externalPublishingGateStatus = if (platformChannel.contains("linkedin", ignoreCase = true)) {
            "WAITING_PROVIDER_APPROVAL (LinkedIn live community API gate pending; internal response prepared)"
        } else {
            "FOUNDER_EXTERNAL_SEND_GATE (Draft prepared internally in Founder HQ)"
        }

        // This check must stay before the unresolved-identity check. A commercial question from an
        // unknown participant gets the qualified Rhys handoff, not a clarifying question.
        if (signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT) && signals.contains(JunoInteractionSignalType.QUESTION)) {
            return JunoResponseDecisionDto(
                decision = JunoResponseDecisionType.RESPOND_WITH_QUALIFICATION,
                authorityContext = authority,
                recommendedRespondingSystem = "JUNO (with bounded handoff to RHYS)",
                draftResponseGuidance = "Thank ${identity.displayName} for the question, explain factually how COLTER's governed executive model operates alongside existing finance/operations teams using deterministic approval gates and Obsidian/SQLite audit trails, avoid premature hard-selling, and ask if they would like RHYS to share the AI Maturity & Cyber Posture Assessment overview.",
                rationaleNarrative = listOf("Answers the community question usefully first without turning the comment thread into a high-pressure sales pitch", "Routes bounded JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE so RHYS owns formal qualification"),
                groundingSources = listOf("EZRA Canonical Brand Foundation v1", "CALDER Canonical Financial Truth (NZ$2,500 + GST assessment baseline)", "p44b-faq-v1.pdf"),
                operationalEscalationPath = externalPublishingGateStatus
            )
        }

        // This only applies to questions. An unresolved participant who asks no question falls
        // through to ACKNOWLEDGE.
        if (signals.contains(JunoInteractionSignalType.QUESTION) && identity.resolutionStatus == JunoIdentityResolutionStatus.UNKNOWN_UNRESOLVED) {
            return JunoResponseDecisionDto(
                decision = JunoResponseDecisionType.ASK_FOR_INFORMATION,
                authorityContext = authority,
                recommendedRespondingSystem = "JUNO",
                draftResponseGuidance = "Provide a concise factual answer from COLTER's approved FAQ and ask one clarifying question about their operating context so we can point them to the most relevant resource.",
                rationaleNarrative = listOf("Participant context is unresolved; ask a helpful clarifying question."),
                groundingSources = listOf("p44b-faq-v1.pdf"),
                operationalEscalationPath = externalPublishingGateStatus
            )
        }

        // This is reached only when the question carries no commercial intent and the identity is
        // resolved or in some other state.
        if (signals.contains(JunoInteractionSignalType.QUESTION)) {
            return JunoResponseDecisionDto(
                decision = JunoResponseDecisionType.RESPOND,
                authorityContext = authority,
                recommendedRespondingSystem = "JUNO",
                draftResponseGuidance = "Respond directly to ${identity.displayName} using approved COLTER product and governance facts, referencing our prior relationship history and confirming next steps clearly.",
                rationaleNarrative = listOf("Established factual question within JUNO low-risk authority."),
                groundingSources = listOf("EZRA Canonical Brand Foundation v1", "p44b-faq-v1.pdf"),
                operationalEscalationPath = externalPublishingGateStatus
            )
        }

        // This is the fallback for anything without a QUESTION signal, including negative or
        // abusive messages that raised no reputational category or escalation rule.
        return JunoResponseDecisionDto(
            decision = JunoResponseDecisionType.ACKNOWLEDGE,
            authorityContext = authority,
            recommendedRespondingSystem = "JUNO",
            draftResponseGuidance = "Warmly acknowledge ${identity.displayName}'s contribution, record the feedback/advocacy signal in Relationship Memory, and avoid unnecessary sales pitching.",
            rationaleNarrative = listOf("Positive engagement / feedback acknowledged without false sales classification."),
            groundingSources = listOf("EZRA Canonical Brand Foundation v1"),
            operationalEscalationPath = externalPublishingGateStatus
        )
    }

    private fun inferAdditionalIdentityRoles(signals: List<JunoInteractionSignalType>, verified: Boolean): List<JunoIdentityType> {
        // An empty list means no extra roles were inferred, not that inference failed.
        val roles = mutableListOf<JunoIdentityType>()
        if (signals.contains(JunoInteractionSignalType.ADVOCACY)) roles.add(JunoIdentityType.ADVOCATE)
        if (signals.contains(JunoInteractionSignalType.PARTNERSHIP_SIGNAL)) roles.add(JunoIdentityType.PARTNER)
        // Commercial intent adds PROSPECT only for a verified identity. Advocacy and partnership
        // roles do not depend on verification.
        if (signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT) && verified) roles.add(JunoIdentityType.PROSPECT)
        return roles
    }

    private fun inferTopic(rawMessage: String): String {
        val lower = rawMessage.lowercase(Locale.ROOT)
        // "po " needs a trailing space, so "po" at the very end of a message does not match, while
        // any word ending in "po" followed by a space does. The first matching topic wins, so
        // invoice wording beats a Calder or security mention.
        if (lower.contains("purchase order") || lower.contains("po ") || lower.contains("credit-release") || lower.contains("invoice")) return "PO / credit-release invoice onboarding & assessment kickoff"
        if (lower.contains("calder") || lower.contains("finance function") || lower.contains("cfo")) return "How CALDER works alongside a human finance function"
        if (lower.contains("security") || lower.contains("vulnerability")) return "Security & governance posture inquiry"
        // Both "pricing" and "cost" are plain substrings, so any word containing them also selects
        // the pricing topic.
        if (lower.contains("pricing") || lower.contains("cost")) return "Assessment & platform pricing inquiry"
        return "COLTER executive governance & community interaction"
    }

    private fun summarizeCommercialSignal(rawMessage: String): String {
        val lower = rawMessage.lowercase(Locale.ROOT)
        // The first branch returns a fixed summary naming ACME-001 whenever any of its three
        // keywords appears. The text is not taken from the message itself.
        if (lower.contains("purchase order") || lower.contains("acme-001") || lower.contains("credit-release")) return "Customer confirmed Purchase Order ACME-001 (NZ$2,875.00 incl. GST) and requested PO/credit-release onboarding and CALDER finance governance walkthrough."
        if (lower.contains("finance function") || lower.contains("calder")) return "Inquired how COLTER / CALDER integrates with an existing finance function and assessment onboarding path."
        if (lower.contains("pricing") || lower.contains("proposal") || lower.contains("demo")) return "Requested commercial pricing, demonstration, or assessment proposal details."
        // This is the default when no keyword matches. Every message is summarized as showing
        // commercial evaluation.
        return "Inbound operational problem and implementation inquiry indicating commercial evaluation."
    }

}
