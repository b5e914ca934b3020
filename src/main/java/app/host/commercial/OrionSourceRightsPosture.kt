/*
 * Serializable three-value rights label for a source: allowed, restricted or prohibited.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionSourceRightsPosture { ALLOWED, RESTRICTED, PROHIBITED }
