package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ValidateCompactionResponse(
    val compactionId: String,
    val status: CompactionValidationStatusDto,
    val errors: List<String> = emptyList(),
)
