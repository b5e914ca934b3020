/*
 * Drift severities, declared in order from LOW up to BLOCKING.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DriftSeverity { LOW, MEDIUM, HIGH, BLOCKING }
