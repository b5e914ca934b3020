package app.host.commercial

import java.util.concurrent.ConcurrentHashMap

class JunoCommunityPortalService {
    /**
     * One state object per tenant id, filled lazily by loadOrSeedState; concurrent map so lookups
     * and inserts from several threads do not corrupt the map.
     */
    private val stateByTenant = ConcurrentHashMap<String, PersistedJunoCommunityState>()

    /**
     * Builds the fixed starting state for one tenant: three identities, three interactions and the
     * escalation, handoff and growth-feedback records that cite them by id. The ids must stay
     * consistent across records, for example juno-int-acme-002 is named as the source of the EZRA
     * escalation, the RHYS handoff and the first ARIA signal, so renaming one id means renaming it
     * everywhere.
     */
    private fun seedInitialState(tenantId: String): PersistedJunoCommunityState {
        // Fixed timestamp, not the clock, so every seeded tenant carries the same lastUpdatedAt
        // and the seed is repeatable.
        val now = "2026-08-02T02:00:00Z"

        // Organisation identity resolved to the same person and organisation ids as alexPerson,
        // but promotedToCrmPerson is false here while the person record is promoted.
        val acmeOrg = JunoCommunityIdentityDto(
            identityId = "juno-id-org-acme-group",
            tenantId = tenantId,
            displayName = "Acme Group Limited",
            identityType = JunoIdentityType.ORGANISATION,
            roles = listOf(JunoIdentityType.ORGANISATION, JunoIdentityType.CUSTOMER),
            source = "colter_customer_portal",
            externalHandle = "example.com",
            resolvedPerson = "per-alex-morgan",
            resolvedOrganisation = "org-acme-group-ltd",
            linkedAccount = "Acme Group Limited",
            linkedOpportunity = "opp-acme-group-001",
            resolutionStatus = JunoIdentityResolutionStatus.VERIFIED_LINKED_CRM,
            promotedToCrmPerson = false,
            promotionBasis = "verified_portal_tenant_and_invoice_record",
            promotionCriteria = "Tenant tnt-276ae49a56a663f4 · PO ACME-001 · Invoice COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST)",
            observationCount = 2,
            firstObservedAt = "2026-08-01T21:30:00Z",
            lastObservedAt = "2026-08-01T09:00:00Z",
        )

        // Only seeded identity with promotedToCrmPerson true; its roles include ADVOCATE, which
        // the first interaction below does not list.
        val alexPerson = JunoCommunityIdentityDto(
            identityId = "juno-id-alex-morgan",
            tenantId = tenantId,
            displayName = "Alex Morgan",
            identityType = JunoIdentityType.PERSON,
            roles = listOf(JunoIdentityType.PERSON, JunoIdentityType.CUSTOMER, JunoIdentityType.ADVOCATE, JunoIdentityType.COMMUNITY_MEMBER),
            source = "colter_customer_portal",
            externalHandle = "alex.morgan@example.com",
            resolvedPerson = "per-alex-morgan",
            resolvedOrganisation = "org-acme-group-ltd",
            linkedAccount = "Acme Group Limited",
            linkedOpportunity = "opp-acme-group-001",
            resolutionStatus = JunoIdentityResolutionStatus.VERIFIED_LINKED_CRM,
            promotedToCrmPerson = true,
            promotionBasis = "verified_customer_portal_registration_and_po_acceptance",
            promotionCriteria = "Authenticated portal session on tenant tnt-276ae49a56a663f4 & Purchase Order ACME-001 acceptance",
            observationCount = 2,
            firstObservedAt = "2026-08-01T21:30:00Z",
            lastObservedAt = "2026-08-01T09:00:00Z",
        )

        // Unresolved handle: every resolved and linked field is null and it is not promoted, which
        // the social interaction and decision below rely on by having no account and no handoff
        // recipients.
        val socialHandle = JunoCommunityIdentityDto(
            identityId = "juno-id-social-nz-finance-peer",
            tenantId = tenantId,
            displayName = "NZ Mid-Market Finance Reader (@nz-cfo-ops-peer)",
            identityType = JunoIdentityType.SOCIAL_IDENTITY,
            roles = listOf(JunoIdentityType.SOCIAL_IDENTITY, JunoIdentityType.COMMUNITY_MEMBER),
            source = "website_faq_reader_feedback",
            externalHandle = "@nz-cfo-ops-peer",
            resolvedPerson = null,
            resolvedOrganisation = null,
            linkedAccount = null,
            linkedOpportunity = null,
            resolutionStatus = JunoIdentityResolutionStatus.UNVERIFIED_SOCIAL_HANDLE_ONLY,
            promotedToCrmPerson = false,
            promotionBasis = "public_faq_feedback_channel",
            promotionCriteria = "Inbound comment on p44b-faq-v1.pdf / CALDER launch preview; identity resolution not yet justified for CRM promotion",
            observationCount = 1,
            firstObservedAt = "2026-08-01T22:15:00Z",
            lastObservedAt = "2026-08-01T22:15:00Z",
        )

        // -------------------------
        // Interactions
        // -------------------------

        val acmeSentiment = JunoSentimentAssessmentDto(
            sentiment = JunoExplainableSentiment.NEUTRAL,
            reason = "Explainable NEUTRAL category: operational B2B onboarding question and procurement workflow feedback backed by PO ACME-001.",
            sourceInteractionId = "juno-int-acme-001",
            evidenceExcerpt = "We have raised Purchase Order ACME-001 for the AI Maturity & Cyber Posture Assessment. Can we complete onboarding via credit-release invoice...",
        )

        // Low-risk tier that allows an autonomous conformance reply but not autonomous
        // orchestration.
        val acmeEvaluation = JunoAuthorityEvaluationDto(
            tier = JunoAuthorityTier.LOW_RISK_AUTONOMOUS,
            autonomousConformanceReplyAllowed = true,
            autonomousOrchestrationAllowed = false,
            needsEpicOrchestration = false,
            factualAnswerAllowed = true,
            handoff48hSatisfied = true,
            unsupportedClaims = emptyList(),
            verifiedPublicFacts = listOf(
                "Factual confirmation of CALDER/RHYS approved invoice COLTER-INV-D46DD9FB4A8E1420 and PO ACME-001.",
            ),
            riskNotes = "Grounded in CALDER invoice record and RHYS commercial authority.",
        )

        // No founderExternalSendGate for this decision, unlike the other two seeded decisions,
        // which both name a gate.
        val acmeDecision = JunoResponseDecisionDto(
            decision = JunoResponseDecisionType.RESPOND,
            authorityEvaluation = acmeEvaluation,
            recommendedTone = "JUNO (with CALDER & RHYS truth)",
            proposedReplyBody = "Confirm PO ACME-001 credit-release onboarding on invoice COLTER-INV-D46DD9FB4A8E1420 and provide assessment kickoff checklist.",
            reasoningSummary = listOf("Verified customer record"),
            evidenceSources = listOf("COLTER-INV-D46DD9FB4A8E1420", "p44b-faq-v1.pdf"),
            founderExternalSendGate = null,
        )

        // Its handoffRecipients names juno-aria-seed-002, which is the second entry of ariaSignals
        // and points back to this interaction.
        val acmeInteraction = JunoRelationshipInteractionDto(
            interactionId = "juno-int-acme-001",
            tenantId = tenantId,
            identityId = "juno-id-alex-morgan",
            displayName = "Alex Morgan",
            identityRoles = listOf(JunoIdentityType.PERSON, JunoIdentityType.CUSTOMER, JunoIdentityType.COMMUNITY_MEMBER),
            source = "colter_customer_portal",
            accountId = "org-acme-group-ltd",
            accountName = "Acme Group Limited",
            contextReference = "p44b-faq-v1.pdf",
            content = "We have raised Purchase Order ACME-001 for the AI Maturity & Cyber Posture Assessment. Can we complete onboarding via credit-release invoice rather than self-serve card checkout?",
            createdAt = "2026-08-01T10:15:00Z",
            linkedWorkflowReference = "PO / credit-release invoice onboarding & assessment kickoff",
            signalTypes = listOf(
                JunoInteractionSignalType.QUESTION,
                JunoInteractionSignalType.FEEDBACK,
                JunoInteractionSignalType.SUPPORT_REQUEST,
                JunoInteractionSignalType.COMMERCIAL_INTENT,
            ),
            isHumanConversation = true,
            sentimentAssessment = acmeSentiment,
            threadRelationshipStatus = "ANSWERED_AND_VERIFIED_IN_PORTAL",
            questionsAnswered = listOf("Can we complete onboarding via credit-release invoice rather than self-serve card checkout?"),
            responsesGiven = listOf("Yes - COLTER supports enterprise Purchase Order and credit-release invoice onboarding. Invoice COLTER-INV-D46DD9FB4A8E1420 (NZ$2,875.00 incl. GST) is linked to PO ACME-001 and credit-released for assessment kickoff."),
            commitmentsMade = listOf("Credit-release onboarding enabled against PO ACME-001 and invoice COLTER-INV-D46DD9FB4A8E1420"),
            knowledgeGaps = emptyList(),
            engagementHistorySummary = "Verified Purchase Order ACME-001 (NZ$2,875.00 incl. GST) for AI Maturity & Cyber Posture Assessment.",
            relationshipStage = "ESTABLISHED_CUSTOMER_RELATIONSHIP",
            recommendedResponse = acmeDecision,
            handoffRecipients = listOf("JUNO -> ARIA (juno-aria-seed-002)"),
            interactionSummary = "colter_customer_portal (tenant tnt-276ae49a56a663f4, PO ACME-001)",
        )

        // sourceInteractionId must match the interaction that carries this assessment, here
        // juno-int-acme-002.
        val acmeAdvocacySentiment = JunoSentimentAssessmentDto(
            sentiment = JunoExplainableSentiment.POSITIVE,
            reason = "Explainable POSITIVE category: customer endorsed the governance FAQ clarity to leadership and asked a constructive expansion question about CALDER.",
            sourceInteractionId = "juno-int-acme-002",
            evidenceExcerpt = "The credit-release onboarding on PO ACME-001 was very clear and we shared the governance FAQ with our leadership team. How would CALDER actually work...",
        )

        // Tier routes to RHYS even though autonomous conformance replies stay allowed, so the
        // reply is qualified rather than withheld.
        val acmeAdvocacyEvaluation = JunoAuthorityEvaluationDto(
            tier = JunoAuthorityTier.COMMERCIAL_HANDOFF_RHYS,
            autonomousConformanceReplyAllowed = true,
            autonomousOrchestrationAllowed = false,
            needsEpicOrchestration = false,
            factualAnswerAllowed = true,
            handoff48hSatisfied = true,
            unsupportedClaims = emptyList(),
            verifiedPublicFacts = listOf(
                "Explains established CALDER charter boundaries from EZRA's approved launch narrative",
                "Avoids premature selling while routing expansion signal to RHYS via JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE",
            ),
            riskNotes = "Factual answer within EZRA/CALDER boundaries; commercial follow-up routed to RHYS.",
        )

        // Qualified response paired with a send gate, so the draft is held for the founder rather
        // than sent.
        val acmeAdvocacyDecision = JunoResponseDecisionDto(
            decision = JunoResponseDecisionType.RESPOND_WITH_QUALIFICATION,
            authorityEvaluation = acmeAdvocacyEvaluation,
            recommendedTone = "JUNO (with bounded handoff to RHYS)",
            proposedReplyBody = "Explain factually how CALDER complements a human finance function via deterministic spend/invoice governance, thank Alex for sharing the FAQ with leadership, and route expansion signal to RHYS for post-assessment qualification.",
            reasoningSummary = listOf(
                "Retains context from PO ACME-001 onboarding",
                "Does not prematurely pitch unpriced enterprise tiers; lets RHYS qualify post-assessment scope",
            ),
            evidenceSources = listOf(
                "EZRA Canonical Brand Foundation v1 (post-calder-cfo-launch-1)",
                "CALDER Charter & Financial Policy",
                "p44b-faq-v1.pdf",
            ),
            founderExternalSendGate = "FOUNDER_EXTERNAL_SEND_GATE (Internal portal draft ready)",
        )

        // Two handoff recipients, matching rhysHandoff and the first ARIA signal, both of which
        // cite this interaction as their source.
        val acmeAdvocacyInteraction = JunoRelationshipInteractionDto(
            interactionId = "juno-int-acme-002",
            tenantId = tenantId,
            identityId = "juno-id-alex-morgan",
            displayName = "Alex Morgan",
            identityRoles = listOf(JunoIdentityType.PERSON, JunoIdentityType.CUSTOMER, JunoIdentityType.ADVOCATE, JunoIdentityType.COMMUNITY_MEMBER),
            source = "colter_customer_portal",
            accountId = "org-acme-group-ltd",
            accountName = "Acme Group Limited",
            contextReference = "post-calder-cfo-launch-1",
            content = "The credit-release onboarding on PO ACME-001 was very clear and we shared the governance FAQ with our leadership team. How would CALDER actually work alongside our finance function once our initial AI Maturity Assessment completes?",
            createdAt = "2026-08-01T21:30:00Z",
            linkedWorkflowReference = "How CALDER works alongside a human finance function",
            signalTypes = listOf(
                JunoInteractionSignalType.POSITIVE_COMMENT,
                JunoInteractionSignalType.ADVOCACY,
                JunoInteractionSignalType.QUESTION,
                JunoInteractionSignalType.PRODUCT_INTEREST,
                JunoInteractionSignalType.COMMERCIAL_INTENT,
            ),
            isHumanConversation = true,
            sentimentAssessment = acmeAdvocacySentiment,
            threadRelationshipStatus = "DRAFT_READY_AND_HANDED_OFF_TO_RHYS",
            questionsAnswered = listOf("How would CALDER actually work alongside our finance function once our initial AI Maturity Assessment completes?"),
            responsesGiven = listOf("Draft prepared in Founder HQ: Explain that CALDER operates as a deterministic financial governance layer alongside Acme Group's finance team (enforcing charter boundaries, invoice/PO truth, and founder-approved spend gates without replacing statutory human sign-off), and coordinate with RHYS to include a CALDER finance-governance module review in the post-assessment readout."),
            commitmentsMade = emptyList(),
            knowledgeGaps = emptyList(),
            engagementHistorySummary = "Existing assessment customer (Acme Group Limited) inquiring about CALDER CFO function coexistence following initial assessment.",
            relationshipStage = "ESTABLISHED_CUSTOMER_AND_ADVOCATE",
            recommendedResponse = acmeAdvocacyDecision,
            handoffRecipients = listOf(
                "JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE (juno-rhys-seed-001)",
                "JUNO -> ARIA (juno-aria-seed-001)",
            ),
            interactionSummary = "colter_customer_portal (tenant tnt-276ae49a56a663f4, post-calder-cfo-launch-1 context)",
        )

        // Positive sentiment with no commercial intent signal, which is why the matching decision
        // only acknowledges.
        val socialSentiment = JunoSentimentAssessmentDto(
            sentiment = JunoExplainableSentiment.POSITIVE,
            reason = "Explainable POSITIVE category: reader praised the governance FAQ clarity without expressing commercial buying intent.",
            sourceInteractionId = "juno-int-faq-003",
            evidenceExcerpt = "Useful clarity in the single-page FAQ on fail-closed authority gates...",
        )

        // Factual answers and the 48h handoff flag are both false for this low-risk
        // acknowledgement.
        val socialEvaluation = JunoAuthorityEvaluationDto(
            tier = JunoAuthorityTier.LOW_RISK_AUTONOMOUS,
            autonomousConformanceReplyAllowed = true,
            autonomousOrchestrationAllowed = false,
            needsEpicOrchestration = false,
            factualAnswerAllowed = false,
            handoff48hSatisfied = false,
            unsupportedClaims = emptyList(),
            verifiedPublicFacts = listOf("Low-risk appreciation acknowledgement; no commercial pitch or new claim."),
            riskNotes = "Autonomous low-risk acknowledgement; not a sales lead.",
        )

        // Acknowledge only; the reply must not promote the unverified handle, consistent with
        // promotedToCrmPerson false above.
        val socialDecision = JunoResponseDecisionDto(
            decision = JunoResponseDecisionType.ACKNOWLEDGE,
            authorityEvaluation = socialEvaluation,
            recommendedTone = "JUNO",
            proposedReplyBody = "Acknowledge appreciation concisely without pitching sales or promoting the unverified handle to CRM.",
            reasoningSummary = listOf("Positive comment only; isSalesLead=false and promotedToCrmPerson=false."),
            evidenceSources = listOf("EZRA Canonical Brand Foundation v1"),
            founderExternalSendGate = "FOUNDER_EXTERNAL_SEND_GATE",
        )

        // isHumanConversation is false and accountId and accountName are null, matching the
        // unresolved socialHandle identity.
        val socialInteraction = JunoRelationshipInteractionDto(
            interactionId = "juno-int-faq-003",
            tenantId = tenantId,
            identityId = "juno-id-social-nz-finance-peer",
            displayName = "NZ Mid-Market Finance Reader (@nz-cfo-ops-peer)",
            identityRoles = listOf(JunoIdentityType.SOCIAL_IDENTITY, JunoIdentityType.COMMUNITY_MEMBER),
            source = "website_faq_reader_feedback",
            accountId = null,
            accountName = null,
            contextReference = "p44b-faq-v1.pdf",
            content = "Useful clarity in the single-page FAQ on fail-closed authority gates - refreshing to see explicit non-responsibilities documented.",
            createdAt = "2026-08-01T22:15:00Z",
            linkedWorkflowReference = "COLTER executive governance & community interaction",
            signalTypes = listOf(
                JunoInteractionSignalType.POSITIVE_COMMENT,
                JunoInteractionSignalType.FEEDBACK,
            ),
            isHumanConversation = false,
            sentimentAssessment = socialSentiment,
            threadRelationshipStatus = "ACKNOWLEDGED_NOT_SALES_LEAD",
            questionsAnswered = emptyList(),
            responsesGiven = listOf("Thank you - keeping every executive's authority boundaries and non-responsibilities explicit is central to how COLTER operates."),
            commitmentsMade = emptyList(),
            knowledgeGaps = emptyList(),
            engagementHistorySummary = null,
            relationshipStage = "FIRST_TOUCH_INBOUND",
            recommendedResponse = socialDecision,
            handoffRecipients = emptyList(),
            interactionSummary = "website_faq_reader_feedback (p44b-faq-v1.pdf)",
        )

        // -------------------------
        // Escalations, handoffs and growth feedback
        // -------------------------

        val ezraEscalation = JunoEzraBrandEscalationDto(
            escalationId = "juno-ezra-seed-001",
            tenantId = tenantId,
            sourceInteractionId = "juno-int-acme-002",
            identityId = "juno-id-alex-morgan",
            claimAtIssue = "CANONICAL_CLAIM_BOUNDARY_SYNC",
            escalationQuestion = "Confirm approved wording for how CALDER coexists with a customer's internal finance team.",
            ezraGuidance = "Use EZRA's approved positioning: CALDER provides deterministic financial truth, invoice governance, and spend-authority gates while preserving human CFO/founder statutory control.",
            alignmentStatus = "ALIGNED_WITH_EZRA_FOUNDATION",
            createdAt = "2026-08-01T21:30:00Z",
        )

        // requiresApproval is false, so this handoff is recorded as already routed to intake.
        val rhysHandoff = JunoRhysCommercialHandoffDto(
            handoffId = "juno-rhys-seed-001",
            tenantId = tenantId,
            sourceInteractionId = "juno-int-acme-002",
            identityId = "juno-id-alex-morgan",
            contributorDisplayName = "Alex Morgan",
            connectedAccountName = "Acme Group Limited",
            interactionSource = "colter_customer_portal (post-calder-cfo-launch-1 & p44b-faq-v1.pdf)",
            interactionSummary = "Verified assessment customer (PO ACME-001) shared FAQ with leadership and asked how CALDER integrates alongside their finance function post-assessment.",
            customerNeedSignal = "Asks about CALDER finance-function implementation and follow-on scope after AI Maturity & Cyber Posture Assessment.",
            verbatimCommentText = "How would CALDER actually work alongside our finance function once our initial AI Maturity Assessment completes?",
            recommendedNextSteps = "Include CALDER finance governance module walkthrough in RHYS post-assessment readout for opp-acme-group-001.",
            priority = "HIGH_VERIFIED_CUSTOMER_EXPANSION_SIGNAL",
            requiresApproval = false,
            status = "ROUTED_TO_RHYS_INTAKE",
            createdAt = "2026-08-01T21:30:00Z",
        )

        // The first signal cites two interactions as evidence, including the social one, while its
        // sourceInteractionId is only juno-int-acme-002.
        val ariaSignals = listOf(
            JunoAriaGrowthFeedbackDto(
                feedbackId = "juno-aria-seed-001",
                tenantId = tenantId,
                sourceInteractionId = "juno-int-acme-002",
                signalType = "ICP_CONTENT_RESONANCE",
                workflowReference = "How CALDER works alongside a human finance function",
                personaOrIcp = "NZ mid-market enterprise leadership (Acme Group Limited)",
                insightSummary = "CFO-oriented governance content and the single-page FAQ (p44b-faq-v1.pdf) were shared internally with leadership and prompted concrete follow-on questions about CALDER coexistence.",
                evidenceInteractionIds = listOf("juno-int-acme-002", "juno-int-faq-003"),
                recommendedAction = true,
                createdAt = "2026-08-01T21:30:00Z",
            ),
            JunoAriaGrowthFeedbackDto(
                feedbackId = "juno-aria-seed-002",
                tenantId = tenantId,
                sourceInteractionId = "juno-int-acme-001",
                signalType = "FUNNEL_FRICTION_AND_OBJECTION_EVIDENCE",
                workflowReference = "PO / credit-release invoice onboarding & assessment kickoff",
                personaOrIcp = "NZ B2B buyers using Purchase Order procurement",
                insightSummary = "Community/customer interaction confirms NZ mid-market buyers require PO + credit-release invoice onboarding rather than self-serve card checkout.",
                evidenceInteractionIds = listOf("juno-int-acme-001"),
                recommendedAction = true,
                createdAt = "2026-08-01T10:15:00Z",
            ),
        )

        // Interactions are listed newest first by createdAt (21:30, 10:15, 22:15 is not ordered),
        // so code reading this list should not assume any sort order; founder drafts start empty.
        val seeded = PersistedJunoCommunityState(
            tenantId = tenantId,
            identities = listOf(acmeOrg, alexPerson, socialHandle),
            interactions = listOf(acmeAdvocacyInteraction, acmeInteraction, socialInteraction),
            ezraBrandEscalations = listOf(ezraEscalation),
            rhysCommercialHandoffs = listOf(rhysHandoff),
            ariaGrowthFeedback = ariaSignals,
            founderExternalDrafts = emptyList(),
            lastUpdatedAt = now,
        )
        return seeded
    }

    /**
     * Every tenant's state is keyed under the fixed prefix juno-cco-state- plus the raw tenant id,
     * e.g. tenant "t1" gives "juno-cco-state-t1"; an empty tenant id gives just the prefix.
     */
    private fun decisionIdFor(tenantId: String): String = "juno-cco-state-$tenantId"

    // Returns the cached state, else the persisted state, else seeds and saves the initial state.
    private fun loadOrSeedState(tenantId: String): PersistedJunoCommunityState {
        // Cache hit returns at once, so a tenant already held in memory never reads persistence
        // again and never re-seeds; state changed in the store by anything other than this
        // instance is not picked up until the map entry goes away.
        stateByTenant[tenantId]?.let { return it }
        // The check-then-load is not atomic: two threads loading the same new tenant at once can
        // both miss the map and persistence and both seed and save, because ConcurrentHashMap
        // guards single calls, not this whole sequence.
        val fromPersistence = loadFromPersistence(tenantId)
        if (fromPersistence != null) {
            // Persisted state is cached before returning, so later calls for this tenant take the
            // fast path above.
            stateByTenant[tenantId] = fromPersistence
            return fromPersistence
        }
        // Reached only when neither the map nor persistence has state for the tenant; the seed is
        // built fresh on every such call, so each tenant gets its own copy with its own tenantId
        // stamped into every record.
        val seeded = seedInitialState(tenantId)
        // The seeded state is handed to saveState with event type JUNO_STATE_SEEDED and the tenant
        // id as aggregate id, so the first load for a tenant both writes the seed and records why
        // it exists. The map is not written here, so the map only holds seeded state if saveState
        // puts it there.
        saveState(tenantId, seeded, eventType = "JUNO_STATE_SEEDED", aggregateId = tenantId)
        return seeded
    }
}
