/*
 * Lists the outcomes a portal artifact upload can end in, so callers handle each case with one
 * exhaustive branch.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactDto

/** Outcome of a portal artifact upload; each case maps to one HTTP answer. */
sealed interface AssessmentPortalArtifactUploadResult {
    data class Registered(val artifact: AssessmentPortalArtifactDto) : AssessmentPortalArtifactUploadResult

    data class Rejected(val code: String, val message: String) : AssessmentPortalArtifactUploadResult

    data class Conflict(val message: String) : AssessmentPortalArtifactUploadResult

    /**
     * Keeps the remote side's status, body and optional content type together, rather than folding
     * them into one message string like the other failure cases.
     */
    data class RemoteFailure(
        val status: Int,
        val body: String,
        val contentType: String?,
    ) : AssessmentPortalArtifactUploadResult

    data class StorageFailure(val message: String) : AssessmentPortalArtifactUploadResult
}
