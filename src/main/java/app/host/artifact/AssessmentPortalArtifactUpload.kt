package app.host.artifact

/** One validated multipart upload. Holds a ByteArray, so generated equals compares array identity. */
data class AssessmentPortalArtifactUpload(
    val tenantId: String,
    val idempotencyKey: String,
    val correlationId: String?,
    val fileName: String,
    val declaredMimeType: String,
    val confidentiality: String,
    val bytes: ByteArray,
)
