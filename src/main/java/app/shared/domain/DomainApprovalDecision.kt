/*
 * Outcomes of a domain approval: pending, approved, rejected, or forged.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DomainApprovalDecision { PENDING, APPROVED, REJECTED, FORGED }
