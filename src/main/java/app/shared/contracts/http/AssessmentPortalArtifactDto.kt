/*
 * Metadata for one tenant portal artifact with its SHA-256 digest; sizeBytes is an Int, capped at
 * 2,147,483,647, and no field has a default.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentPortalArtifactDto(
    val artifactId: String,
    val tenantId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Int,
    val sha256: String,
    val confidentiality: String,
    val status: String,
    val createdBy: String,
    val createdAtMillis: Long,
    val version: Long,
)
