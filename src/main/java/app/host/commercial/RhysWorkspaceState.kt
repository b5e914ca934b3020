/*
 * Holds one tenant's whole commercial workspace as a single immutable value that
 * kotlinx.serialization can encode and decode, bundling pipeline records, policy, memory, reports
 * and follow-up data with an update time kept as plain text.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Each property type must itself be serializable for this to compile. When decoded input has no
 * executiveStatus, the default is used. Under the library's default settings, that field is also
 * left out on encode while it equals the default.
 */
@Serializable
data class RhysWorkspaceState(
    val tenantId: String,
    val isCorporateColterTenant: Boolean,
    val executiveStatus: String = "PRODUCTION_READY",
    val identity: RhysExecutiveIdentityCard,
    val commercialModel: RhysCanonicalCommercialModel,
    val contacts: List<RhysIndividualContactRecord>,
    val organisations: List<RhysBusinessOrganisationRecord>,
    val opportunities: List<RhysPipelineOpportunity>,
    val proposals: List<RhysCommercialProposal>,
    val authorityPolicy: RhysRevenueAuthorityPolicy,
    val memoryLedger: List<RhysMemoryEntry>,
    val canonicalMemoryAnswers: List<RhysMemoryQueryAnswer>,
    val pipelineIntelligence: RhysPipelineIntelligenceReport,
    val revenueForecast: RhysRevenueForecastReport,
    val crossExecutiveExchanges: List<RhysCrossExecutiveExchange>,
    val firstRealOpportunityProof: RhysOpportunityOperatingLoopProof,
    val followUpTasks: List<RhysFollowUpTaskRecord>,
    val winLossLearnings: List<RhysWinLossLearningRecord>,
    val updatedAt: String
)
