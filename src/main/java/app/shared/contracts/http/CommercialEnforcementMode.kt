/*
 * Serializable enforcement modes: legacy compatibility, customer portal only, or active commercial
 * enforcement.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CommercialEnforcementMode { LEGACY_COMPATIBILITY, CUSTOMER_PORTAL_ONLY, ACTIVE_COMMERCIAL_ENFORCEMENT }
