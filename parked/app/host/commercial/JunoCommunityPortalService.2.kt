package app.host.commercial

import java.time.Instant
import java.util.UUID

class JunoCommunityPortalService {

    /**
     * Strictly INBOUND community interactional ingestion. Never sends cold outreach.
     */
    fun ingestInboundInteraction(tenantId: String, request: JunoIngestInteractionRequest): JunoCommunityWorkspaceSnapshotDto {
        val state = loadOrSeedState(tenantId)
        val now = Instant.now().toString()

        val channel = request.platformChannel.trim().ifBlank { "portal_community" }
        
        // Explicit Constraint: Never use JUNO as a cold-outreach engine.
        if (channel.contains("cold_outreach", ignoreCase = true)) {
            throw IllegalArgumentException("JUNO is strictly INBOUND_FIRST and must not be used as a cold-outreach engine.")
        }

        // Resolve or create identity
        val existingIdentity = state.identities.find { 
            // Matching is by trimmed display name, case-insensitive, or by handle/email; two
            // different people with the same display name resolve to one identity.
            it.displayName.equals(request.personName.trim(), ignoreCase = true) || 
            (request.externalHandleOrEmail != null && it.externalHandleOrEmail.equals(request.externalHandleOrEmail.trim(), ignoreCase = true))
        }

        val signals = classifyInteractionSignals(request.rawMessage)
        val sentiment = evaluateSentiment("pending", request.rawMessage, signals)
        
        // all() is true for an empty signal list, so a message with no signals counts as
        // commercialOnly; an empty list also lacks COMMERCIAL_INTENT, so it is never a sales lead.
        val commercialOnly = signals.all { it == JunoInteractionSignalType.POSITIVE_COMMENT || it == JunoInteractionSignalType.ADVOCACY || it == JunoInteractionSignalType.FEEDBACK }
        // A lead needs COMMERCIAL_INTENT plus at least one signal outside the
        // positive/advocacy/feedback set; since COMMERCIAL_INTENT itself is outside that set, any
        // list containing it makes commercialOnly false.
        val isSalesLead = signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT) && !commercialOnly

        val identity: JunoCommunityIdentityDto
        if (existingIdentity != null) {
            // Roles only accumulate; distinct() keeps the list free of duplicates while preserving
            // first-seen order. The primary role and trust status of an existing identity are
            // never re-evaluated here.
            val newRoles = (existingIdentity.allRoles + inferAdditionalIdentityRoles(signals, request.verifiedIdentityEvidence)).distinct()
            identity = existingIdentity.copy(
                allRoles = newRoles,
                lastSeenAt = now,
                interactionCount = existingIdentity.interactionCount + 1
            )
        } else {
            val inferredRole = when {
                // Verified evidence only yields PERSON off social channels; a verified LinkedIn
                // commenter still falls to SOCIAL_IDENTITY on the next branch.
                request.verifiedIdentityEvidence && !channel.contains("linkedin", ignoreCase = true) && !channel.contains("social", ignoreCase = true) && !channel.contains("comment", ignoreCase = true) -> JunoIdentityType.PERSON
                channel.contains("linkedin", ignoreCase = true) || channel.contains("social", ignoreCase = true) || channel.contains("comment", ignoreCase = true) -> JunoIdentityType.SOCIAL_IDENTITY
                // A literal name of "unknown" (any case) is treated like a blank name and ends as
                // UNKNOWN.
                request.personName.isNotBlank() && !request.personName.equals("unknown", ignoreCase = true) -> JunoIdentityType.COMMUNITY_MEMBER
                else -> JunoIdentityType.UNKNOWN
            }

            val roles = mutableListOf<JunoIdentityType>()
            roles.add(inferredRole)
            // Social channels get COMMUNITY_MEMBER added alongside SOCIAL_IDENTITY, so the role
            // set always holds both for these channels.
            if (channel.contains("linkedin", ignoreCase = true) || channel.contains("social", ignoreCase = true) || channel.contains("comment", ignoreCase = true)) {
                roles.add(JunoIdentityType.COMMUNITY_MEMBER)
            }
            roles.addAll(inferAdditionalIdentityRoles(signals, request.verifiedIdentityEvidence))

            // Only a verified PERSON gets a person id; the same condition drives
            // promotedToCrmPerson and the EVIDENCED trust status, so these three stay in step.
            val promotablePersonId = if (request.verifiedIdentityEvidence && inferredRole == JunoIdentityType.PERSON) {
                "per-${UUID.randomUUID().toString().take(8)}"
            } else null

            // The org id is a slug: lowercase, each run of non-alphanumeric characters becomes one
            // dash, so "Acme & Co." gives "org-acme-co-". Two names with the same slug share an
            // id.
            val promotableOrgId = if (request.verifiedIdentityEvidence && inferredRole == JunoIdentityType.PERSON && request.organisationName != null && request.organisationName.isNotBlank()) {
                "org-${request.organisationName.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-")}"
            } else null

            identity = JunoCommunityIdentityDto(
                identityId = "juno-id-${UUID.randomUUID().toString().take(8)}",
                tenantId = tenantId,
                displayName = request.personName.trim().ifBlank { "Unknown Participant" },
                primaryRole = inferredRole,
                allRoles = roles.distinct(),
                platformChannel = channel,
                externalHandleOrEmail = request.externalHandleOrEmail?.trim(),
                verifiedPersonId = promotablePersonId,
                linkedOrganisationId = promotableOrgId,
                linkedOrganisationName = request.organisationName?.trim(),
                verifiedProfessionalRole = null,
                resolutionTrustStatus = when {
                    // The else branch also yields EVIDENCED_COMMUNITY_RECORD, so COMMUNITY_MEMBER
                    // identities get the same status as a verified PERSON.
                    request.verifiedIdentityEvidence && inferredRole == JunoIdentityType.PERSON -> JunoIdentityResolutionStatus.EVIDENCED_COMMUNITY_RECORD
                    inferredRole == JunoIdentityType.SOCIAL_IDENTITY -> JunoIdentityResolutionStatus.UNVERIFIED_SOCIAL_HANDLE_ONLY
                    inferredRole == JunoIdentityType.UNKNOWN -> JunoIdentityResolutionStatus.UNKNOWN_UNRESOLVED
                    else -> JunoIdentityResolutionStatus.EVIDENCED_COMMUNITY_RECORD
                },
                promotedToCrmPerson = request.verifiedIdentityEvidence && inferredRole == JunoIdentityType.PERSON,
                provenanceSource = request.provenanceSource,
                provenanceStatement = "Inbound interaction via $channel at $now",
                interactionCount = 1,
                firstSeenAt = now,
                lastSeenAt = now
            )
        }

        // Ids use the first 8 hex characters of a random UUID (32 bits), so collisions are
        // unlikely but not excluded.
        val interactionId = "juno-int-${UUID.randomUUID().toString().take(8)}"
        val responseDecision: JunoResponseDecisionDto
        val authorityEval: JunoAuthorityEvaluationDto
        val reputationalCategory = detectReputationalRisk(request.rawMessage, signals)
        // Authority is evaluated with the reputational category, and the decision takes the
        // authority result, so this order must hold.
        authorityEval = evaluateResponseAuthority(request.rawMessage, signals, reputationalCategory)
        responseDecision = decideResponse(request.rawMessage, signals, authorityEval, reputationalCategory, identity, channel)

        val cascade = mutableListOf<String>()
        // Each routing list is copied so the loaded state is not changed until the single save
        // below; new entries go at index 0, keeping lists newest-first.
        val nextRhysHandoffs = state.rhysCommercialHandoffs.toMutableList()
        val nextEzraEscalations = state.ezraBrandEscalations.toMutableList()
        val nextAriaSignals = state.ariaGrowthFeedbackSignals.toMutableList()
        val nextReputational = state.reputationalEscalations.toMutableList()

        // A blank or missing topic falls back to one inferred from the message text.
        val topicLabel = request.topic?.trim()?.takeIf { it.isNotBlank() } ?: inferTopic(request.rawMessage)
        
        // 1. RHYS Cascade Routing
        if (signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT)) {
            val rhysHandoffId = "juno-rhys-${UUID.randomUUID().toString().take(8)}"
            val handoff = JunoRhysCommercialHandoffDto(
                handoffId = rhysHandoffId,
                tenantId = tenantId,
                interactionId = interactionId,
                identityId = identity.identityId,
                personName = identity.displayName,
                organisationName = identity.linkedOrganisationName,
                inboundSource = "$channel (${request.provenanceSource})",
                aggregatedSignals = "Topic: $topicLabel | Channel: $channel",
                commercialSignalSummary = summarizeCommercialSignal(request.rawMessage),
                rawMessageExcerpt = request.rawMessage.take(280),
                recommendedNextAction = "RHYS commercial qualification intake review; do not auto-create qualified opportunity without discovery.",
                confidenceLevel = if (identity.promotedToCrmPerson) "HIGH_EVIDENCED_IDENTITY" else "MEDIUM_INBOUND_SIGNAL",
                automaticallyCreatedQualifiedOpportunity = false,
                scoringStatus = "ROUTED_TO_RHYS_INTAKE",
                routedAt = now
            )
            // Every COMMERCIAL_INTENT message is routed to RHYS, even when isSalesLead is false;
            // the handoff never marks itself a qualified opportunity.
            nextRhysHandoffs.add(0, handoff)
            cascade.add("JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE ($rhysHandoffId)")
        }

        // 2. EZRA Cascade Routing
        if (authorityEval.requiresEzraReview) {
            val ezraEscalationId = "juno-ezra-${UUID.randomUUID().toString().take(8)}"
            val escalation = JunoEzraBrandEscalationDto(
                escalationId = ezraEscalationId,
                tenantId = tenantId,
                interactionId = interactionId,
                identityId = identity.identityId,
                brandProtectionOrMessagingConcern = "BRAND_OR_PUBLIC_MESSAGING_SENSITIVITY",
                communicationChallengeOrSensitivity = "Review public positioning / claim boundary for inbound message on topic '$topicLabel'.",
                canonicalNarrativeEzraMustConsume = "Consume EZRA Canonical Brand Foundation v1 and p44b-faq-v1.pdf; make no unapproved public claim.",
                reviewStatus = "COMMISSIONED_WITH_EZRA",
                commissionedAt = now
            )
            nextEzraEscalations.add(0, escalation)
            cascade.add("JUNO -> EZRA ($ezraEscalationId)")
        }

        // 3. ARIA Cascade Routing
        val shouldFormAriaSignal = signals.any { 
            it == JunoInteractionSignalType.QUESTION || 
            it == JunoInteractionSignalType.PRODUCT_INTEREST || 
            it == JunoInteractionSignalType.COMMERCIAL_INTENT || 
            it == JunoInteractionSignalType.FEEDBACK || 
            it == JunoInteractionSignalType.CRITICISM 
        }
        if (shouldFormAriaSignal) {
            val ariaSignalId = "juno-aria-${UUID.randomUUID().toString().take(8)}"
            // CRITICISM takes precedence, so a message with both criticism and a question is
            // labelled an objection.
            val signalType = if (signals.contains(JunoInteractionSignalType.CRITICISM)) "OBJECTION_SIGNAL" else "TOPIC_ENGAGEMENT_SIGNAL"
            val feedback = JunoAriaGrowthFeedbackDto(
                signalId = ariaSignalId,
                tenantId = tenantId,
                interactionId = interactionId,
                signalType = signalType,
                topicConcern = topicLabel,
                organisationOrRoleContext = identity.linkedOrganisationName?.let { "Named organisation context ($it)" } ?: "Inbound community participant on $channel",
                commercialSignificanceSummary = "Inbound interaction on '$topicLabel' carried signals ${signals.joinToString(", ")}.",
                evidenceRefs = listOf(interactionId),
                trainingUseAllowed = true,
                createdAt = now
            )
            nextAriaSignals.add(0, feedback)
            cascade.add("JUNO -> ARIA ($ariaSignalId)")
        }

        // 4. Reputational Cascade Routing
        if (reputationalCategory != null) {
            val reputationalId = "juno-rep-${UUID.randomUUID().toString().take(8)}"
            val escalation = JunoReputationalEscalationDto(
                escalationId = reputationalId,
                tenantId = tenantId,
                interactionId = interactionId,
                riskCategory = reputationalCategory,
                riskLevel = "HIGH_MATERIAL_ESCALATION",
                mandatorySteps = listOf("CAPTURE", "CLASSIFY", "PRESERVE_EVIDENCE", "PAUSE_AUTONOMOUS_RESPONSE", "ESCALATE"),
                preservedEvidenceExcerpt = request.rawMessage.take(300),
                autonomousResponsePaused = true,
                founderEscalationRequiredWith = listOf("COLTER (Founder)", "EZRA (Brand)", "SOREN (Security/Trust)"),
                recommendedWatermarkFounderAction = "Review preserved evidence ($reputationalId) before any external statement; autonomous JUNO reply is paused.",
                status = "PAUSED_AWAITING_FOUNDER_REVIEW",
                createdAt = now
            )
            nextReputational.add(0, escalation)
            cascade.add("REPUTATIONAL_ESCALATION ($reputationalId)")
        }

        // Compile relationship interaction record
        val questions = extractQuestions(request.rawMessage)
        
        // A draft is kept only when autonomy is permitted and the decision is not DO_NOT_RESPOND;
        // otherwise the record carries no reply text.
        val draftRespond = if (responseDecision.authorityEvaluation.autonomousResponsePermitted && responseDecision.decision != JunoResponseDecisionType.DO_NOT_RESPOND) {
            listOf(responseDecision.draftResponseOrNextAction)
        } else emptyList()

        val draftDoNot = emptyList<String>()
        
        // When the reply is escalated or not permitted, extracted questions become the follow-up
        // list, or a single pending-review entry if none were found.
        val nextSteps = if (responseDecision.decision == JunoResponseDecisionType.ESCALATE || !responseDecision.authorityEvaluation.autonomousResponsePermitted) {
            questions.ifEmpty { listOf("Pending founder/executive review on '$topicLabel'") }
        } else emptyList()

        // Branch order sets priority: a reputational risk outranks escalation, which outranks a
        // RHYS handoff, so a commercial message under reputational risk is reported as paused.
        val status = when {
            reputationalCategory != null -> "PAUSED_REPUTATIONAL_ESCALATION"
            responseDecision.decision == JunoResponseDecisionType.ESCALATE -> "ESCALATED_AWAITING_APPROVAL"
            signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT) -> "HANDED_OFF_TO_RHYS_INTAKE"
            responseDecision.decision == JunoResponseDecisionType.DO_NOT_RESPOND -> "CLOSED_NO_RESPONSE"
            else -> "DRAFT_READY_WITHIN_AUTHORITY"
        }

        val newInteraction = JunoRelationshipInteractionDto(
            interactionId = interactionId,
            tenantId = tenantId,
            identityId = identity.identityId,
            personName = identity.displayName,
            identityRoleSet = identity.allRoles,
            platformChannel = channel,
            organisationId = identity.linkedOrganisationId,
            organisationName = identity.linkedOrganisationName,
            threadOrTopicId = request.contentContextId,
            summaryNote = request.rawMessage.trim(),
            recordedAt = now,
            topicCategory = topicLabel,
            classifiedSignals = signals,
            salesLeadSeparated = isSalesLead,
            sentimentAssessment = sentiment.copy(interactionId = interactionId),
            identifiedQuestions = questions,
            draftedResponsesJunoMayRespond = draftRespond,
            responsesJunoMustNotMake = draftDoNot,
            followUpOrDueDiligencePoints = nextSteps,
            interactionStatus = status,
            commercialSignalSummaryForRhys = if (signals.contains(JunoInteractionSignalType.COMMERCIAL_INTENT)) summarizeCommercialSignal(request.rawMessage) else null,
            relationshipDevelopmentStage = when {
                identity.allRoles.contains(JunoIdentityType.CUSTOMER) -> "ESTABLISHED_CUSTOMER_RELATIONSHIP"
                // For a new identity the count is 1, so it becomes recurring only from the second
                // matched interaction onward.
                identity.interactionCount >= 2 -> "RECURRING_ENGAGED_PARTICIPANT"
                else -> "FIRST_TOUCH_INBOUND"
            },
            responseDecision = responseDecision,
            cascadeRoutingLogs = cascade,
            provenanceReference = "${request.provenanceSource} ($channel)"
        )

        // The current identity is moved to the front and its old copy removed by id, so each
        // identity appears once, most recent first.
        val nextIdentities = listOf(identity) + state.identities.filter { it.identityId != identity.identityId }
        val nextInteractions = listOf(newInteraction) + state.interactions

        val updatedState = state.copy(
            identities = nextIdentities,
            interactions = nextInteractions,
            ezraBrandEscalations = nextEzraEscalations,
            rhysCommercialHandoffs = nextRhysHandoffs,
            ariaGrowthFeedbackSignals = nextAriaSignals,
            reputationalEscalations = nextReputational,
            lastUpdatedAt = now
        )

        // State is saved once with every list updated, and the snapshot is reloaded afterwards
        // instead of built from updatedState.
        saveState(tenantId, updatedState, "JUNO_INTERACTION_INGESTED", interactionId)
        return getWorkspaceSnapshot(tenantId)
    }
}
