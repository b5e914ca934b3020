/*
 * Serializable outreach eligibility; NOT_EVALUATED is kept apart from the blocked outcomes.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutreachEligibility { NOT_EVALUATED, ELIGIBLE, INELIGIBLE, BLOCKED_COMPLIANCE, BLOCKED_DO_NOT_CONTACT }
