package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Lineage of one ingested source: its hash, authority and the note it produced. */
@Serializable
data class SourceIngestionRecord(
    val tenantId: String,
    val ingestionId: String,
    val sourceUri: String,
    val ingestedAt: Instant,
    val authority: SourceIngestAuthority,
    val classification: SourceClassification,
    val contentHash: String,
    val resultingNoteId: String,
    val lineage: List<String>,
)
