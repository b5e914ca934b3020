package app.host.persistence

/** Host metadata of an artifact stored for the assessment portal; the bytes live in content-addressed storage. */
data class AssessmentPortalArtifact(
    val artifactId: String,
    val tenantId: String,
    val investigationId: String?,
    val serviceOrderId: String?,
    val taskId: String?,
    val fileId: String?,
    val idempotencyKey: String,
    val requestFingerprint: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Int,
    val sha256: String,
    val confidentiality: String,
    val storageReference: String,
    val artifactKind: AssessmentPortalArtifactKind,
    val registrationStatus: AssessmentPortalArtifactRegistrationStatus,
    val createdAtMillis: Long,
    val authorityVersion: Long? = null,
    val registeredAtMillis: Long? = null,
)
