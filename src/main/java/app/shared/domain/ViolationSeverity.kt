/*
 * Violation severity levels, declared from LOW up to CRITICAL.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ViolationSeverity { LOW, MEDIUM, HIGH, CRITICAL }
