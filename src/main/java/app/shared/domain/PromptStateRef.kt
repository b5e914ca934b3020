package app.shared.domain

import kotlinx.serialization.Serializable

/** A canonical prompt's execution status and classification as seen by discovery. */
@Serializable
data class PromptStateRef(
    val promptId: String,
    val status: PromptExecutionStatus,
    val classification: String,
)
