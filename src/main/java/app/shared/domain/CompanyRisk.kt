/*
 * A tracked risk with an owner and severity; new risks default to OPEN with an empty description.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class CompanyRisk(
    val riskId: String,
    val title: String,
    val severity: CompanyRiskSeverity,
    val status: CompanyRiskStatus = CompanyRiskStatus.OPEN,
    val owner: String,
    val description: String = "",
)
