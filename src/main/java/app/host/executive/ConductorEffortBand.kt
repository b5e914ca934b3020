/*
 * Five serializable effort bands; ordinals run from XS to XL in declaration order.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorEffortBand {
    XS,
    S,
    M,
    L,
    XL
}
