package app.shared.contracts.http

import kotlinx.serialization.Serializable

/**
 * Union of a tenant's entitlement sources for one module; the winning source is the strongest
 * active one, and every source stays in [contributingSources].
 */
@Serializable
data class EffectiveEntitlementDto(
    val tenantId: String,
    val moduleId: String,
    val granted: Boolean,
    val status: EntitlementStatusDto,
    val sourceType: EntitlementSourceTypeDto? = null,
    val sourceId: String? = null,
    val subscriptionId: String? = null,
    val contributingSources: List<EntitlementSourceDto> = emptyList(),
    val denialReason: String? = null,
) {
    /**
     * Alias of [granted]; as a getter without a backing field it is not serialized, so the JSON
     * carries only [granted].
     */
    val active: Boolean get() = granted
}
