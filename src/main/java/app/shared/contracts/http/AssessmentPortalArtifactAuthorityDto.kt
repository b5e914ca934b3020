package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The control plane's record of a portal artifact; the Host serves bytes only when it agrees with it. */
@Serializable
data class AssessmentPortalArtifactAuthorityDto(
    val artifactId: String,
    val storageReference: String,
    val integrityDigest: String,
    val confidentiality: String,
    val status: String,
    val contentVersion: Long,
    val version: Long,
    val createdBy: String,
    val createdAtMillis: Long,
)
