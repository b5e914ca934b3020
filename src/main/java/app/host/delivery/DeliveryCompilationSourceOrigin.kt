/*
 * Serializable record tying a candidate tree and manifest hash to a source root and base SHA.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCompilationSourceOrigin(
    val sourceRoot: String,
    val sourceBaseSha: String,
    val candidateTree: String,
    val candidateManifestHash: String,
)
