/*
 * Five risk classes, declared with NO_RISK first and CRITICAL last.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyRiskClass { NO_RISK, LOW, MEDIUM, HIGH, CRITICAL }
