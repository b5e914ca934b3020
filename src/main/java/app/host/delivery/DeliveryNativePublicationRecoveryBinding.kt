/*
 * Holds file references, 40-character lowercase hex commit and tree ids and 64-character lowercase
 * hex digests, and checks their shape when the object is built. The decoded form goes through the
 * same check, so a malformed record fails at construction instead of reaching later code.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Generated deserialization builds the object through its constructor, so the init check applies
 * to decoded data as well.
 */
@Serializable
data class DeliveryNativePublicationRecoveryBinding(
    val predecessorRequestRef: String,
    val predecessorRequestSha256: String,
    val predecessorProgressSha256: String,
    val sourceCommit: String,
    val sourceTree: String,
    val indexSha256: String,
    val finalReviewSha256: String,
    val finalReviewRequestSha256: String,
    val finalReviewAdmissionSha256: String,
    val pushReceiptSha256: String,
    val outputReceiptRef: String,
    val outputReceiptSha256: String,
    val outputMarkerSha256: String,
    val checkReceiptHashes: Map<String, String>,
) {
    /**
     * Any failed condition makes require throw IllegalArgumentException. No partly checked
     * instance is ever returned.
     */
    init {
        // References must stay inside their artifact roots: no empty or ".." segments and no backslashes.
        val parts = predecessorRequestRef.split('/')
        // Hex matching is lowercase only, so an uppercase digest fails. Only map values are
        // checked, not keys, and the map must hold one to four entries.
        // "Artifacts/Authority/a/../b.json" fails on its ".." segment.
        require(
            predecessorRequestRef.startsWith("Artifacts/Authority/") &&
                predecessorRequestRef.endsWith(".json") &&
                parts.all { part -> part.isNotEmpty() && part != ".." } &&
                '\\' !in predecessorRequestRef &&
                sourceCommit.matches(Regex("[0-9a-f]{40}")) &&
                sourceTree.matches(Regex("[0-9a-f]{40}")) &&
                outputReceiptRef.startsWith("Artifacts/Coordination/serialized-writers/") &&
                outputReceiptRef.endsWith("/native-output-preparation.json") &&
                outputReceiptRef.split('/').all { part -> part.isNotEmpty() && part != ".." } &&
                '\\' !in outputReceiptRef &&
                checkReceiptHashes.size in 1..4 &&
                listOf(
                    predecessorRequestSha256,
                    predecessorProgressSha256,
                    indexSha256,
                    finalReviewSha256,
                    finalReviewRequestSha256,
                    finalReviewAdmissionSha256,
                    pushReceiptSha256,
                    outputReceiptSha256,
                    outputMarkerSha256,
                    *checkReceiptHashes.values.toTypedArray(),
                ).all { it.matches(Regex("[0-9a-f]{64}")) },
        ) {
            "Publication recovery requires exact retained committed-source, review, validation and output identities"
        }
    }
}
