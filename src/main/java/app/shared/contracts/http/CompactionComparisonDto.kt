package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Decisions retained by [newer] but not [older], and the reverse. */
@Serializable
data class CompactionComparisonDto(
    val newer: CompactionRecordDto,
    val older: CompactionRecordDto,
    val addedDecisions: List<String>,
    val removedDecisions: List<String>,
)
