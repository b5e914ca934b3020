/*
 * Typed severity of a brand risk, kept alongside its free-text severity label.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandRiskSeverity { LOW, MEDIUM, HIGH, CRITICAL }
