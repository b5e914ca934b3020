package app.shared.domain

import kotlinx.serialization.Serializable

/** Versioned quality policy a score and a release decision are judged against. */
@Serializable
data class ArtifactQualityPolicy(
    val policyId: String,
    val version: Int,
    /** Aggregate score (0-100) an artifact must reach to be released. */
    val releaseThreshold: Int = 85,
)
