/*
 * Payment states stored in SubscriptionRecord.status.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus { PAYMENT_PENDING, PAYMENT_VERIFIED, PAST_DUE, CANCELLED }
