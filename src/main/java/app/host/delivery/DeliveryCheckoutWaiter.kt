/*
 * Holds one immutable, serializable waiter record. Its id, sequence, repository, next action and
 * registration time are required; phase starts as WAITING, attempts start at zero, and the other
 * fields start empty or null.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * When decoding, any property that has a default and is missing from the input gets that default.
 */
@Serializable
data class DeliveryCheckoutWaiter(
    val id: String,
    val sequence: Long,
    val repository: String,
    val nextSafeAction: String,
    val registeredAt: String,
    val phase: String = "WAITING",
    val attempts: Int = 0,
    val nextRetryAt: String? = null,
    val ownerPid: Long? = null,
    val ownerStartedAt: String? = null,
    val nonce: String? = null,
    val handoff: Map<String, String> = emptyMap(),
    val resumedAt: String? = null,
    val releasedAt: String? = null,
    val cancelledAt: String? = null,
)
