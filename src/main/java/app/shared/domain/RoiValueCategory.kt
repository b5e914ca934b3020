/*
 * Kinds of value an RoiValueEntry claims, separate from its evidence grade.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RoiValueCategory { TIME_SAVED, MARGIN_IMPROVED, REVENUE_GAINED, COST_AVOIDED, RISK_REDUCED }
