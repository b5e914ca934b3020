/*
 * Immutable serializable snapshot of one run: mission hash, source origin, changed files, plus
 * string-keyed hashes and integer line ranges defaulting empty.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryReadOnlyContext(
    val runId: String,
    val missionHash: String,
    val sourceOrigin: DeliveryCompilationSourceOrigin,
    val files: List<DeliverySourceChange>,
    val sourceHashes: Map<String, String> = emptyMap(),
    val lineRanges: Map<String, List<Int>> = emptyMap(),
)
