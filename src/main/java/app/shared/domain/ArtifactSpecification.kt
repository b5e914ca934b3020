package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What a rendered artifact must satisfy; registered before any render runs. */
@Serializable
data class ArtifactSpecification(
    val specificationId: String,
    val tenantId: String,
    val executiveInstanceId: String? = null,
    val artifactClass: String,
    val title: String,
    val audience: ArtifactAudience,
    val purpose: String,
    val goldStandardRef: String? = null,
    val requiredCitationClaimIds: List<String> = emptyList(),
    val createdBy: String,
    val createdAtEpochMillis: Instant,
    val traceId: String,
)
