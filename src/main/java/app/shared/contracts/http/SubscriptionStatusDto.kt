/*
 * Subscription states from PENDING to EXPIRED, sent by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatusDto { PENDING, TRIALING, ACTIVE, PAST_DUE, SUSPENDED, CANCELLED, EXPIRED }
