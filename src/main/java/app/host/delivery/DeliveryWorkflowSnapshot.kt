/*
 * Serializable snapshot of two commit-style SHAs and a catalogue of workflow files, all checked in
 * the init block.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWorkflowSnapshot(
    val sourceSha: String,
    val baseSha: String,
    val blobs: Map<String, String>
) {
    init {
        require(sourceSha.matches(Regex("[0-9a-f]{40}")) && baseSha.matches(Regex("[0-9a-f]{40}")))
        // Needs 1 to 64 entries, each a .yml or .yaml file directly under .github/workflows mapped
        // to 40 lowercase hex characters.
        require(
            blobs.size in 1..64 && blobs.all { (path, blob) ->
                path.matches(Regex("\\.github/workflows/[A-Za-z0-9_.-]+\\.ya?ml")) &&
                    blob.matches(Regex("[0-9a-f]{40}"))
            }
        ) { "A bounded exact workflow source catalogue is required" }
    }
}
