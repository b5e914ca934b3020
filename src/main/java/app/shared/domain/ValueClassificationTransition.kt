/*
 * Logs a move between value-ladder rungs for one tenant's value entry, with the allowed flag,
 * reason, actor and an optional evidence reference.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One attempted promotion of a value entry; denied attempts are recorded too. */
@Serializable
data class ValueClassificationTransition(
    val transitionId: String,
    val tenantId: String,
    val valueEntryId: String,
    val fromState: ValueClassification,
    val toState: ValueClassification,
    val allowed: Boolean,
    val reason: String,
    val evidenceRef: String?,
    val actor: String,
    val createdAt: Instant,
    val traceId: String,
) {
    /**
     * from, to, accepted and occurredAt are aliases with no backing field, so JSON carries only
     * fromState, toState, allowed and createdAt.
     */
    val from: ValueClassification get() = fromState
    val to: ValueClassification get() = toState
    val accepted: Boolean get() = allowed
    val occurredAt: Instant get() = createdAt
}
