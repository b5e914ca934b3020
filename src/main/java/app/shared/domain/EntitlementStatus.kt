/*
 * Entitlement states: active, suspended, revoked, or expired.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EntitlementStatus { ACTIVE, SUSPENDED, REVOKED, EXPIRED }
