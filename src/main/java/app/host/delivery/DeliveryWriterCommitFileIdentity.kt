/*
 * Serializable record of one committed file's path, mode and hashes; construction throws
 * IllegalArgumentException when any field is invalid.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterCommitFileIdentity(
    val path: String,
    val mode: String,
    val blobId: String,
    val sha256: String,
) {
    init {
        // Relative slash-separated path with no empty, "." or ".." segments
        require(
            path.isNotBlank() &&
                !path.startsWith("/") &&
                '\\' !in path &&
                path.split('/').none { it.isBlank() || it == "." || it == ".." },
        )
        require(mode in setOf("100644", "100755"))
        // Only lowercase hex of the exact length passes: 40 characters for blobId and 64 for
        // sha256, so uppercase digits fail.
        require(Regex("[0-9a-f]{40}").matches(blobId) && Regex("[0-9a-f]{64}").matches(sha256))
    }
}
