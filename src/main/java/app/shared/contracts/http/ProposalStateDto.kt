/*
 * Proposal states: draft, approved or rejected, encoded by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ProposalStateDto { DRAFT, APPROVED, REJECTED }
