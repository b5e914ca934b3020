/*
 * Risk severity levels, declared from LOW up to CRITICAL.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RiskSeverity { LOW, MEDIUM, HIGH, CRITICAL }
