package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Candidate ids from a cleanup preview. */
@Serializable
data class CleanupRequestDto(val ids: List<String>)
