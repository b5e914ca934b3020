/*
 * Four plan tiers, from free to enterprise, encoded by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class PlanTierDto { FREE, STARTER, PROFESSIONAL, ENTERPRISE }
