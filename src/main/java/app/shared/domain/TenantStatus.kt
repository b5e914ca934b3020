/*
 * Tenant lifecycle states, from provisioning through active and suspended to offboarded.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TenantStatus { PROVISIONING, ACTIVE, SUSPENDED, OFFBOARDED }
