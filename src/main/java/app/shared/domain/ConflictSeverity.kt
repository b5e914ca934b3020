/*
 * Conflict severities from LOW to CRITICAL, carried by each ConflictRecord.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ConflictSeverity { LOW, MEDIUM, HIGH, CRITICAL }
