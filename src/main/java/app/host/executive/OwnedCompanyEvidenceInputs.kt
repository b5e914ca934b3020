/*
 * Bundles eleven evidence categories into one value and lets callers walk them as a single list.
 */
package app.host.executive

/**
 * Unlike the reference lists inside each category, none of these properties has a default, so
 * callers must supply all eleven.
 */
data class OwnedCompanyEvidenceInputs(
    val productState: OwnedCompanyCategoryInput,
    val commercialState: OwnedCompanyCategoryInput,
    val trelloDeliveryState: OwnedCompanyCategoryInput,
    val customerEvidence: OwnedCompanyCategoryInput,
    val assessmentResults: OwnedCompanyCategoryInput,
    val executiveBenchmarkOutcomes: OwnedCompanyCategoryInput,
    val operationalRisks: OwnedCompanyCategoryInput,
    val financialCommercialEvidence: OwnedCompanyCategoryInput,
    val websiteProductSignals: OwnedCompanyCategoryInput,
    val currentGapsBlockers: OwnedCompanyCategoryInput,
    val securityReleaseEvidence: OwnedCompanyCategoryInput,
) {
    /**
     * Builds a fresh list in declaration order, always eleven entries; a newly added property
     * stays out unless it is listed here too.
     */
    fun allCategories(): List<OwnedCompanyCategoryInput> = listOf(
        productState,
        commercialState,
        trelloDeliveryState,
        customerEvidence,
        assessmentResults,
        executiveBenchmarkOutcomes,
        operationalRisks,
        financialCommercialEvidence,
        websiteProductSignals,
        currentGapsBlockers,
        securityReleaseEvidence,
    )
}
