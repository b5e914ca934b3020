/*
 * Risk severity levels, LOW first, EXISTENTIAL last; every CompanyRisk carries one.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyRiskSeverity { LOW, MEDIUM, HIGH, CRITICAL, EXISTENTIAL }
