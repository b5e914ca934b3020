package app.host.commercial

import java.sql.Connection
import java.time.Instant
import java.util.UUID

class OrionIntelligenceExecutiveService(
    private val jdbcUrl: String,
    private val clock: () -> Instant = { Instant.now() }
) {
fun runBoundedResearch(
        tenantId: String,
        request: OrionRunBoundedResearchRequest,
        actorId: String,
        actorRole: AuthRole
    ): OrionExecutiveRunDto {
        val normalizedTenant = tenantId.trim()
        CommercialValidation.requireNonBlank(normalizedTenant, "tenantId")
        CommercialValidation.requireNonBlank(request.intelligenceDomain, "intelligenceDomain")
        // Only ORION, COMMANDER and FINANCE may run research. The tenant is trimmed before the
        // blank check, so whitespace alone is rejected.
        CommercialValidation.requireAllowed(actorRole, setOf(AuthRole.ORION, AuthRole.COMMANDER, AuthRole.FINANCE), "actorRole")
        val classification = request.dataClassification
        // PUBLIC data is narrower than the general role check above: FINANCE passes the first
        // check but is rejected here for PUBLIC classification.
        if (classification == OrionDataClassification.PUBLIC) {
            CommercialValidation.requireAllowed(actorRole, setOf(AuthRole.ORION, AuthRole.COMMANDER), "actorRole")
        }
        val nowIso = clock().toString()
        val startedIso = nowIso
        val startedMs = System.currentTimeMillis()
        val objective = request.objective.trim()
        // The domain is validated before trimming, so the check is applied to the raw value; it is
        // trimmed and uppercased only here.
        val domain = request.intelligenceDomain.trim().uppercase()

        openOrionConnection(jdbcUrl).use { conn ->
            conn.autoCommit = false
            return try {
                // Seeding runs first, so the listings below see the baseline rows for this tenant
                // and data mode.
                this.ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
                val sources = this.listSourcesInternal(conn, normalizedTenant, classification)
                val claims = this.listClaimsInternal(conn, normalizedTenant, classification)
                val signals = this.listSignalsInternal(conn, normalizedTenant, classification)
                
                val recommendations = this.listRecommendationsInternal(conn, normalizedTenant, classification)
                
                // Any paid source, any external publication, or any positive estimated cost gates
                // the run. A zero or negative cost alone never does.
                val requiresFounderApproval = request.requiresPaidSource || request.requestsExternalPublication || request.estimatedCostMinor > 0
                val approvalState = if (requiresFounderApproval) "PENDING_FOUNDER_APPROVAL" else "AUTONOMOUS_ADVISORY"
                val decisionOutcome = if (requiresFounderApproval) "GATED_PENDING_FOUNDER_APPROVAL" else "BOUNDED_RESEARCH_COMPLETED"
                
                // When gated, exactly one pending recommendation is upserted, and the run then
                // reports a recommendation count of 1 instead of the listed total. It is written
                // on the same connection before commit, so a later failure rolls it back together
                // with the run.
                if (requiresFounderApproval) {
                    // The approval code keeps only the first four hex characters of a random UUID,
                    // so two requests can draw the same code. The recommendation id built from it
                    // would then repeat, and the upsert would hit the same row.
                    val approvalCode = "FA-ORION-" + UUID.randomUUID().toString().take(4).uppercase()
                    val decisionId = "EXP-" + approvalCode
                    this.upsertRecommendationInternal(
                        conn,
                        OrionStrategicRecommendationDto(
                            recommendationId = "orion-rec-" + normalizedTenant.takeLast(6) + "-" + approvalCode.lowercase(),
                            tenantId = normalizedTenant,
                            approvalCode = approvalCode,
                            targetExecutive = "colter",
                            recommendationType = "PAID_RESEARCH_APPROVAL_REQUEST",
                            severity = OrionSignalSeverity.HIGH,
                            confidenceBand = OrionConfidenceBand.MEDIUM,
                            confidenceScore = 0.70,
                            title = "Founder Approval Required: ${objective}",
                            summary = "Bounded research request in domain ${domain} requires founder approval before any paid spend (${request.estimatedCostMinor} minor units) or external publication.",
                            whyItMatters = "Operator or executive requested research '${objective}' with requiresPaidSource=${request.requiresPaidSource}, requestsExternalPublication=${request.requestsExternalPublication}, estimatedCostMinor=${request.estimatedCostMinor}.",
                            authorityBoundaryNotice = "ORION authority policy strictly prohibits autonomous expenditure or unapproved external publication.",
                            recommendedNextAction = "Review and explicitly approve or reject '${approvalCode}' before any paid research or external publication proceeds.",
                            decisionOptions = listOf(
                                "Option 1 (Recommended): Hold execution in PENDING_FOUNDER_APPROVAL and use zero-cost public sources first.",
                                "Option 2: Approve bounded research budget with CALDER cost sign-off."
                            ),
                            caveats = listOf("Zero-cost sources cap customer willingness-to-pay confidence at MEDIUM until interviews are approved."),
                            riskOfWaiting = "Explicit founder approval and CALDER budget allocation.",
                            requiresApproval = true,
                            approvalState = OrionApprovalState.PENDING_FOUNDER_APPROVAL,
                            status = "PENDING_APPROVAL",
                            explainDecisionId = decisionId,
                            explainDecision = OrionExplainWhyDto(
                                explainId = "EXP-" + approvalCode,
                                decisionId = approvalCode,
                                title = "Founder Approval Gate for " + objective,
                                recommendedAction = objective,
                                authorityBoundary = "Zero-spend and external publication governance boundary.",
                                evidenceRefs = listOf("EV-ICP-001", "EV-PRICE-001"),
                                policyRuleRefs = emptyList(),
                                confidenceBand = OrionConfidenceBand.MEDIUM,
                                confidenceScore = 0.70,
                                reasoningSummary = "Governed authority boundary check.",
                                assumptions = listOf("Zero-spend policy remains active."),
                                uncertainty = listOf("External primary interview sample size pending founder approval."),
                                reversibility = "Approve or decline " + approvalCode + " in Founder HQ.",
                                humanApprovalRequired = "Founder sign-off.",
                                generatedAt = startedIso
                            ),
                            evidenceRefs = listOf("EV-ICP-001", "EV-PRICE-001"),
                            sourceIds = listOf("SRC-REDDIT-001", "SRC-CURSOR-001"),
                            dataClassification = classification,
                            createdByActorId = actorId,
                            createdAt = startedIso,
                            updatedAt = startedIso
                        )
                    )
                }

                // The completion time comes from the injected clock, but the duration comes from
                // the system millisecond clock. A test clock therefore changes completedAt without
                // changing durationMs.
                val completedIso = clock().toString()
                val durationMs = System.currentTimeMillis() - startedMs
                val runId = "orion-run-" + UUID.randomUUID().toString().take(12)
                val run = OrionExecutiveRunDto(
                    runId = runId,
                    tenantId = normalizedTenant,
                    executiveName = "orion",
                    runType = "BOUNDED_RESEARCH_RUN",
                    runCategory = "orion.research.bounded",
                    intelligenceDomain = domain,
                    dataMode = request.dataMode,
                    sourceCount = sources.size,
                    claimCount = claims.size,
                    contradictionCount = claims.count { it.hasContradiction },
                    signalCount = signals.size,
                    recommendationCount = if (requiresFounderApproval) 1 else recommendations.size,
                    handoffCount = 0,
                    decisionOutcome = decisionOutcome,
                    approvalState = approvalState,
                    durationMs = durationMs.coerceAtLeast(1),
                    modelProvider = "colter-deterministic-intelligence-engine",
                    promptVersion = "orion-intelligence-v2",
                    evidenceRefs = claims.flatMap { it.supportingEvidenceIds }.distinct().take(10),
                    correlationId = "corr-" + UUID.randomUUID().toString().take(8),
                    triggeredByActorId = actorId,
                    summary = if (requiresFounderApproval) "Bounded research '${objective}' (${domain}) gated as PENDING_FOUNDER_APPROVAL (zero spend executed)." else "Bounded research '${objective}' (${domain}) completed across ${sources.size} allowed sources and ${claims.size} claims.",
                    createdAt = startedIso,
                    completedAt = completedIso
                )
                this.recordExecutiveRunInternal(conn, run)
                conn.commit()
                run
            } catch (e: Exception) {
                // The rollback undoes any seeding, recommendation upsert or run record from this
                // attempt before the original exception is rethrown.
                conn.rollback()
                throw e
            }
        }
    }

    fun createHandoff(
        tenantId: String,
        request: OrionCreateHandoffRequest,
        targetExecutive: String,
        handoffType: String,
        actorId: String,
        actorRole: AuthRole
    ): OrionExecutiveHandoffDto {
        val normalizedTenant = tenantId.trim()
        CommercialValidation.requireNonBlank(normalizedTenant, "tenantId")
        CommercialValidation.requireNonBlank(targetExecutive, "targetExecutive")
        CommercialValidation.requireNonBlank(handoffType, "handoffType")
        CommercialValidation.requireAllowed(actorRole, setOf(AuthRole.ORION, AuthRole.COMMANDER), "actorRole")
        val classification = request.dataClassification
        // The target is lowercased for storage and uppercased only inside the boundary text.
        val target = targetExecutive.trim().lowercase()
        val subject = handoffType.trim()
        val summary = request.summary.trim()
        val action = request.recommendedNextAction.trim()
        val nowIso = clock().toString()

        openOrionConnection(jdbcUrl).use { conn ->
            conn.autoCommit = false
            return try {
                this.ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
                val entities = this.listEntitiesInternal(conn, normalizedTenant, classification)
                // The request id is matched case-insensitively against either the entity id or its
                // canonical code, and the first match is taken. A null id skips the lookup
                // entirely.
                val entity = request.entityId?.let { id ->
                    entities.find { it.entityId.equals(id, ignoreCase = true) || it.canonicalCode.equals(id, ignoreCase = true) }
                }
                // A non-empty explicit list wins. Otherwise the matched entity's refs are used,
                // and the fixed pair is used only when no entity matched.
                val resolvedEvidenceRefs = if (request.evidenceRefs.isNotEmpty()) request.evidenceRefs else entity?.evidenceRefs ?: listOf("EV-MK-001", "EV-COMP-CURSOR-001")
                // Source ids never come from the request. They come from the matched entity, or
                // the fixed pair when no entity matched.
                val resolvedSourceIds = entity?.sourceIds ?: listOf("SRC-CURSOR-001", "SRC-COPILOT-001")

                val handoffId = "orion-hoff-" + UUID.randomUUID().toString().take(12)
                // A blank category falls back to STRATEGIC_INTELLIGENCE_HANDOFF. Any other value
                // is stored uppercased.
                val logicalType = request.handoffCategory.trim().uppercase().ifBlank { "STRATEGIC_INTELLIGENCE_HANDOFF" }
                
                val dto = OrionExecutiveHandoffDto(
                    handoffId = handoffId,
                    tenantId = normalizedTenant,
                    sourceExecutive = "orion",
                    targetExecutive = target,
                    handoffCategory = logicalType,
                    subjectCode = entity?.canonicalCode ?: request.entityId,
                    subjectName = entity?.name,
                    recommendationId = request.recommendationId,
                    signalId = request.signalId,
                    subject = subject,
                    summary = summary,
                    recommendedNextAction = action,
                    confidenceBand = entity?.confidenceBand ?: OrionConfidenceBand.HIGH,
                    confidenceScore = entity?.confidenceScore ?: 0.85,
                    evidenceRefs = resolvedEvidenceRefs,
                    sourceRefs = resolvedSourceIds,
                    handoffStatus = OrionHandoffStatus.DELIVERED,
                    domainDecisionBoundary = "Advisory intelligence handoff delivered from ORION to ${target.uppercase()}; domain decision remains owned by ${target.uppercase()}.",
                    dataClassification = classification,
                    createdByActorId = actorId,
                    createdAt = nowIso
                )
                this.upsertHandoffInternal(conn, dto)
                // The audit row is written after the handoff on the same transaction, so either
                // both persist or neither does.
                this.recordCommercialAudit(
                    conn,
                    normalizedTenant,
                    "ORION_EXECUTIVE_HANDOFF_CREATED",
                    dto.handoffId,
                    mapOf("handoffId" to dto.handoffId, "targetExecutive" to dto.targetExecutive, "subject" to dto.subject, "actorId" to actorId),
                    nowIso
                )
                conn.commit()
                dto
            } catch (e: Exception) {
                // This undoes the handoff upsert and the audit insert before the original
                // exception is rethrown.
                conn.rollback()
                throw e
            }
        }
    }
}
