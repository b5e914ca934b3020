/*
 * Decision state of a reinvestment ledger entry: proposed, approved or rejected.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReinvestmentDecision { PROPOSED, APPROVED, REJECTED }
