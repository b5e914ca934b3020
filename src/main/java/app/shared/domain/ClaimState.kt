/*
 * State of a brand claim; a new BrandClaim starts as RECEIVED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ClaimState { RECEIVED, EVIDENCE_REQUIRED, AWAITING_APPROVAL, APPROVED, REJECTED, SUPERSEDED }
