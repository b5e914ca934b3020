package app.host.artifact

/** Outcome of one Control Plane authority call: its decoded value, a 404, or any other refusal as received. */
sealed interface AssessmentPortalArtifactGatewayResult<out T> {
    /**
     * Success, NotFound and Rejected are mutually exclusive, and a 404 is always NotFound, never
     * Rejected.
     */
    data class Success<T>(val value: T) : AssessmentPortalArtifactGatewayResult<T>

    data object NotFound : AssessmentPortalArtifactGatewayResult<Nothing>

    /**
     * Status, body and content type are kept exactly as received, so callers can pass the refusal
     * on unchanged.
     */
    data class Rejected(
        val status: Int,
        val body: String,
        val contentType: String?,
    ) : AssessmentPortalArtifactGatewayResult<Nothing>
}
