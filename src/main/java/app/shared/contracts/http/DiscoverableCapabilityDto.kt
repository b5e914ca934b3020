/*
 * One capability reachable through a module connection; readiness, grant mode and assigned scope
 * travel as plain strings, and only capabilityDescription may be omitted, decoding as null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverableCapabilityDto(
    val moduleId: String,
    val moduleKey: String,
    val moduleName: String,
    val connectionId: String,
    val connectionReadiness: String,
    val capabilityKey: String,
    val capabilityName: String,
    val grantMode: String,
    val assignedScope: String,
    val authorityClass: OperationRiskDto,
    val discoveryFilterEligible: Boolean,
    val capabilityDescription: String? = null,
)
