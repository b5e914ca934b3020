/*
 * Four serializable impact levels; ordinals run from LOW to COMPANY_CRITICAL in declaration order.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorImpactBand {
    LOW,
    MODERATE,
    HIGH,
    COMPANY_CRITICAL
}
