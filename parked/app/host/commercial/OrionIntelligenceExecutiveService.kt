package app.host.commercial

class OrionIntelligenceExecutiveService(
    private val repository: SqlOrionIntelligenceRepository,
    private val refinementRepository: SqlIrisRefinementRepository,
    private val boundaryGate: OrionExternalTransmissionBoundaryGate
) {

    private fun calculateDeterministicConfidence(
        sources: List<OrionSourceDto>,
        factKind: OrionFactKind,
        isSelfObserved: Boolean,
        hasContradiction: Boolean
    ): Triple<OrionConfidenceBand, Double, String> {
        // With no sources the claim is UNVERIFIED, a band the scoring below never produces.
        if (sources.isEmpty()) {
            return Triple(OrionConfidenceBand.UNVERIFIED, 0.0, "No registered sources attached.")
        }

        // Quality base: HIGH with 2+ sources=0.90, HIGH=0.85, MEDIUM=0.70, otherwise 0.45
        val baseScore = when {
            // The two-source bonus counts all sources, so one HIGH plus one LOW source still
            // scores 0.90.
            sources.any { it.trustLevel == OrionConfidenceBand.HIGH } && sources.size >= 2 -> 0.90
            sources.any { it.trustLevel == OrionConfidenceBand.HIGH } -> 0.85
            sources.any { it.trustLevel == OrionConfidenceBand.MEDIUM } -> 0.70
            else -> 0.45
        }

        // Freshness penalty: -0.20 if any dependent source is STALE or EXPIRED
        val hasStaleDependency = sources.any { it.freshnessState == OrionFreshnessState.STALE || it.freshnessState == OrionFreshnessState.EXPIRED }
        val stalePenalty = if (hasStaleDependency) 0.20 else 0.0

        // Contradiction penalty: -0.16 if active contradicting evidence exists
        val contradictionPenalty = if (hasContradiction) 0.16 else 0.0

        // Adjusted score calculation
        val adjustedScore = (baseScore - stalePenalty - contradictionPenalty).coerceIn(0.20, 0.95)

        // Evidence policy caps: Self-observed or HYPOTHESIS capped at MEDIUM (0.65)
        val appliesCap = isSelfObserved || factKind == OrionFactKind.HYPOTHESIS
        // A cap of 0.65 still lands in MEDIUM (>= 0.55), so a capped claim can never reach HIGH
        // even before the band check below.
        val finalScore = if (appliesCap && adjustedScore > 0.65) 0.65 else adjustedScore

        // Banding
        val band = when {
            // HIGH needs 0.80 or more with no cap and no contradiction; a HIGH source with a
            // contradiction scores 0.90 - 0.16 = 0.74 and drops to MEDIUM anyway.
            finalScore >= 0.80 && !appliesCap && !hasContradiction -> OrionConfidenceBand.HIGH
            finalScore >= 0.55 -> OrionConfidenceBand.MEDIUM
            else -> OrionConfidenceBand.LOW
        }

        // Highest trust level name by alphabetical order
        val maxTrust = sources.maxOf { it.trustLevel.name }

        val rationale = buildString {
            // Score is formatted with the default locale, so the decimal separator can vary by
            // host.
            append("Calculated from ${sources.size} source(s) (maxTrust=$maxTrust) -> score=${String.format("%.2f", finalScore)} ($band).")
            if (appliesCap) append(" Capped at MEDIUM because claim is self-observed or HYPOTHESIS.")
            if (hasContradiction) append(" Reduced due to active contradicting evidence.")
            if (stalePenalty > 0) append(" Reduced due to stale/expired source freshness.")
        }

        return Triple(band, finalScore, rationale)
    }

    /**
     * Only flagged claims produce items; each code derives from the claim's canonical code, so
     * duplicate canonical codes give duplicate contradiction codes.
     */
    private fun buildContradictionAuditItems(claims: List<OrionIntelligenceClaimDto>): List<OrionContradictionAuditItemDto> {
        return claims.filter { it.hasContradiction }.map { claim ->
            OrionContradictionAuditItemDto(
                contradictionCode = "CONTRA-${claim.canonicalCode}",
                claimCode = claim.canonicalCode,
                claimTitle = claim.title,
                domain = claim.domain,
                severity = OrionSignalSeverity.MEDIUM,
                affectedClaimTitle = claim.claimStatement,
                conflictingStatement = claim.contradictionSummary ?: "Conflicting market observation requires dual-mode (local BYOM + governed cloud) support.",
                supportingSourceCodes = claim.supportingEvidenceIds,
                conflictingSourceCodes = claim.contradictingEvidenceIds,
                impactSummary = "Confidence capped at ${claim.confidenceBand} (${claim.confidenceScore}) until contradictory evidence is resolved.",
                resolutionStatus = "OPEN_MONITORED",
                reviewedAt = claim.updatedAt
            )
        }
    }

    private fun buildScorecard(
        sources: List<OrionSourceDto>,
        evidence: List<OrionEvidenceItemDto>,
        markets: List<OrionTrackedEntityDto>,
        competitors: List<OrionTrackedEntityDto>,
        pricing: List<OrionTrackedEntityDto>,
        icp: List<OrionTrackedEntityDto>,
        technologies: List<OrionTrackedEntityDto>,
        regulations: List<OrionTrackedEntityDto>,
        claims: List<OrionIntelligenceClaimDto>,
        contradictions: List<OrionContradictionAuditItemDto>,
        recommendations: List<OrionStrategicRecommendationDto>,
        handoffs: List<OrionExecutiveHandoffDto>,
        nowIso: String
    ): OrionScorecardDto {
        // Only FRESH counts; STALE, EXPIRED and any other freshness state all lower the
        // percentage.
        val evidencedClaims = claims.count { it.freshnessState == OrionFreshnessState.FRESH }
        // An empty claim list counts as 100% fresh rather than dividing by zero; e.g. 3 FRESH of 4
        // claims gives 75.0.
        val evidencePct = if (claims.isEmpty()) 100.0 else (evidencedClaims.toDouble() / claims.size.toDouble()) * 100.0
        return OrionScorecardDto(
            scorecardCode = "OI-SCORE-001",
            cyclePeriod = "2026-Q2 Production Baseline",
            registeredSourcesCount = sources.count { it.status == "ACTIVE" },
            allowedSourcesCount = sources.count { it.rightsPosture == OrionSourceRightsPosture.ALLOWED },
            evidenceItemsCount = evidence.size,
            marketsMappedCount = markets.size,
            competitorsTrackedCount = competitors.size,
            pricingObservationsCount = pricing.size,
            icpFitAssessmentsCount = icp.size,
            technologyAdoptionCount = technologies.size,
            regulatoryBriefCount = regulations.size,
            highConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.HIGH },
            mediumConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.MEDIUM },
            lowConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.LOW },
            percentClaimsWithFreshEvidence = evidencePct,
            contradictionsDetectedCount = contradictions.size,
            recommendationsPublishedCount = recommendations.count { it.status == "PUBLISHED" },
            founderApprovalsPendingCount = recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL },
            executiveHandoffsCount = handoffs.size,
            productionGateStatus = "PRODUCTION_READY_GROUNDED",
            exportPath = "/Company/Scorecards/OI-SCORE-001.md",
            createdAt = nowIso
        )
    }
}
