/*
 * Lifecycle status of a brand risk; new records default to OPEN.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandRiskStatus { OPEN, MITIGATED, ACCEPTED, CLOSED }
