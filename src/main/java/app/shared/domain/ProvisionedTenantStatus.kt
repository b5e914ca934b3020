/*
 * Status of a provisioned tenant: active, suspended or decommissioned.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ProvisionedTenantStatus { ACTIVE, SUSPENDED, DECOMMISSIONED }
