package app.host.session

import kotlinx.serialization.Serializable

/**
 * Holds the serializable delivery handoff records. A protected file's sha256 and sizeBytes have
 * defaults, so decoding accepts entries without them, giving null and 0.
 */
class GitService {
    // A protected file's mode together with the optional digest and size of its content.
    @Serializable
    data class GitDeliveryProtectedFile(
        val mode: String,
        val sha256: String? = null,
        val sizeBytes: Long = 0
    )

    // Handoff record: the original branch and head, the index digest, the authorisation hash
    // and the protected files.
    @Serializable
    data class GitDeliveryHandoff(
        val originalBranch: String,
        val originalHead: String,
        val indexSha256: String,
        val authorisationHash: String,
        val protectedFiles: Map<String, GitDeliveryProtectedFile>
    )

}
