package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Null fields keep the record's current value; [expectedVersion] guards against lost updates. */
@Serializable
data class UpdateRecordRequest(
    val expectedVersion: Int? = null,
    val title: String? = null,
    val summary: String? = null,
    val body: String? = null,
    val state: MentalThinkingRecordStateDto? = null,
    val tags: List<String>? = null,
    val reviewAfterAt: Instant? = null,
)
