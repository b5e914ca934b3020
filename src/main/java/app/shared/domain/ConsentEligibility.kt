/*
 * Two-valued consent verdict: either ELIGIBLE or INELIGIBLE, nothing in between.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ConsentEligibility { ELIGIBLE, INELIGIBLE }
