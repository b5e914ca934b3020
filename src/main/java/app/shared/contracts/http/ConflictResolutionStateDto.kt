/*
 * Serializable conflict resolution states: requested, proposed, resolved, superseded, cancelled,
 * failed.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ConflictResolutionStateDto { REQUESTED, PROPOSED, RESOLVED, SUPERSEDED, CANCELLED, FAILED }
