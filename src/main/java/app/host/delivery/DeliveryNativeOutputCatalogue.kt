/*
 * Holds generated native output files keyed by path, plus untracked and source-dirty path sets,
 * and turns them into flat snapshot fields.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
internal data class DeliveryNativeOutputCatalogue(
    val files: Map<String, DeliveryNativeOutputFile>,
    val untrackedPaths: Set<String>,
    val sourceDirtyPaths: Set<String>
) {
    /**
     * The hash is taken over the deliveryJson encoding of the whole catalogue, so it reflects
     * every file entry and both path sets, not just the three counts.
     */
    fun snapshotFields(): Map<String, String> = mapOf(
        "nativeGeneratedOutputCatalogueSha256" to
            deliveryJson.encodeToString(serializer(), this).deliveryHash(),
        "nativeGeneratedOutputFileCount" to files.size.toString(),
        "nativeGeneratedUntrackedPathCount" to untrackedPaths.size.toString(),
        "sourceDirtyPathCount" to sourceDirtyPaths.size.toString()
    )
}
