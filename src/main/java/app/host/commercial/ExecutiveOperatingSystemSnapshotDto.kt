/*
 * Groups one tenant's integration status, nested executive views, test result lists and a string
 * map of acceptance gates into a single serializable snapshot.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field is missing, and every nested type
 * must also be serializable.
 */
@Serializable
data class ExecutiveOperatingSystemSnapshotDto(
    val tenantId: String,
    val integrationStatus: String,
    val ownershipMap: ExecutiveOwnershipMapDto,
    val commonHandoffContracts: List<CommonExecutiveHandoffContractDto>,
    val eclCrossExecutiveLoop: EclCrossExecutiveLoopProofDto,
    val founderExecutiveBrief: FounderExecutiveBriefDto,
    val conflictScenarioTests: List<ExecutiveConflictScenarioResultDto>,
    val authorityBoundaryTests: List<AuthorityBoundaryTestResultDto>,
    val eclMemoryCoherence: EntityMemoryCoherenceViewDto,
    val companyOperatingView: CompanyOperatingViewDto,
    val degradedModeVerification: DegradedModeVerificationDto,
    val portfolioGapAnalysis: ExecutivePortfolioGapAnalysisDto,
    val acceptanceGates: Map<String, String>,
)
