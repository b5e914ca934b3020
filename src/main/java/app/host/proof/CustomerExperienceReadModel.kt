/*
 * Holds one tenant's company, tenant id, provisioning state as plain text and design-partner flag,
 * plus text lists from objectives through ROI lines and history.
 */
package app.host.proof

data class CustomerExperienceReadModel(
    val company: String,
    val tenantId: String,
    val provisioningState: String,
    val isDesignPartner: Boolean,
    val objectives: List<String>,
    val findings: List<String>,
    val recommendations: List<String>,
    val actions: List<String>,
    val approvals: List<String>,
    val risks: List<String>,
    val evidence: List<String>,
    val outcomes: List<String>,
    val roiLines: List<String>,
    val history: List<String>,
)
