/*
 * Serializable risk levels, whose ordinals follow declaration order from LOW to CRITICAL.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorRiskTier {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
}
