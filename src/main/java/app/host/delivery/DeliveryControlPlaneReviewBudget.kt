/*
 * Serializable record tying review reservations to a plan hash and grant, with an optional
 * signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryControlPlaneReviewBudget(val kind: String = "CONTROL_PLANE_NATIVE_REVIEW_BUDGET_V1", val planHash: String, val grantId: String, val reservations: List<DeliveryControlPlaneReviewReservation> = emptyList(), val signature: String? = null)
