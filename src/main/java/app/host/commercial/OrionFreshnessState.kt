/*
 * Serializable freshness levels, declared in order from FRESH through AGING and STALE to EXPIRED.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionFreshnessState {
    FRESH,
    AGING,
    STALE,
    EXPIRED
}
