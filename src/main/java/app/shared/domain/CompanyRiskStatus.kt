/*
 * States a risk moves through; CompanyRisk defaults new risks to OPEN.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyRiskStatus { OPEN, MITIGATING, ACCEPTED, RESOLVED }
