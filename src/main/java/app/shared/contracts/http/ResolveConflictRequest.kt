/*
 * Conflict resolution request carrying only the given reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ResolveConflictRequest(val reason: String)
