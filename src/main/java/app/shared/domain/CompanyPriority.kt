/*
 * Objective priority, lowest first; policy maps these to base scores 30-90.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyPriority { LOW, MEDIUM, HIGH, CRITICAL }
