/*
 * Serializable record tying an objective, its outcomes and capabilities, and provenance to one id
 * and version.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class ProductIntent(
    val id: String,
    val version: String,
    val objective: String,
    val ratifiedBy: String,
    val outcomes: List<ProductOutcome>,
    val capabilities: List<ProductCapability>,
    val provenance: Provenance,
)
