/*
 * Commercial modes an entitlement can be granted under, serialized by name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class EntitlementModeDto { FREE, INCLUDED_IN_PLAN, PAID_ADDON, BUNDLE, ENTERPRISE, USAGE_BASED }
