/*
 * Four states a conflict can take: open, escalated, resolved, dismissed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ConflictStatus { OPEN, ESCALATED, RESOLVED, DISMISSED }
