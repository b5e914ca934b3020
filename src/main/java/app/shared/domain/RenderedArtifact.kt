package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One rendering of an artifact specification, pinned by its content hash. */
@Serializable
data class RenderedArtifact(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val rendererVersion: String,
    val pageCount: Int,
    val contentHash: String,
    val createdAtEpochMillis: Instant,
    val traceId: String,
)
