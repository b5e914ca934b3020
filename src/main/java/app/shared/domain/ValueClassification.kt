package app.shared.domain

import kotlinx.serialization.Serializable

/** Evidence ladder in declaration order; promotions advance exactly one rung. */
@Serializable
enum class ValueClassification { CLAIMED_VALUE, ESTIMATED_VALUE, OBSERVED_VALUE, ATTRIBUTABLE_VALUE }
