/*
 * Serializable commercial access states, spanning free, trial, plan, paid, bundle, enterprise,
 * usage-based, owned, suspended and expired.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CommercialAccessDto { FREE_AVAILABLE, FREE_ENABLED, TRIAL_AVAILABLE, TRIALING, INCLUDED_IN_PLAN, PAID, BUNDLE_ONLY, ENTERPRISE, USAGE_BASED, OWNED, SUSPENDED, EXPIRED }
