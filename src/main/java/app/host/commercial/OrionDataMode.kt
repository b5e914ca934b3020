/*
 * Serializable two-value mode separating live data from sandbox data.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionDataMode {
    LIVE,
    SANDBOX
}
