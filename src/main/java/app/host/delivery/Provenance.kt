/*
 * Serializable record of a source's type, identifier, version and observation time.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class Provenance(
    val sourceType: String,
    val sourcePathOrId: String,
    val sourceShaOrVersion: String,
    val observedAt: String,
    val colterOwnershipConfirmed: Boolean = true,
)
