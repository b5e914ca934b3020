package app.host.artifact

/** Outcome of reading portal artifact metadata or bytes; each case maps to one HTTP answer. */
sealed interface AssessmentPortalArtifactReadResult<out T> {
    data class Found<T>(val value: T) : AssessmentPortalArtifactReadResult<T>

    data object NotFound : AssessmentPortalArtifactReadResult<Nothing>

    /**
     * The authority's refusal, passed through unchanged.
     */
    data class RemoteFailure(
        val status: Int,
        val body: String,
        val contentType: String?,
    ) : AssessmentPortalArtifactReadResult<Nothing>

    /**
     * Covers Host-side failures: metadata or storage errors, or a Host row that disagrees with the
     * authority.
     */
    data class StorageFailure(val message: String) : AssessmentPortalArtifactReadResult<Nothing>
}
