/*
 * The outcomes a company decision can record: approved, rejected, deferred or escalated.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyDecisionOutcome { APPROVED, REJECTED, DEFERRED, ESCALATED }
