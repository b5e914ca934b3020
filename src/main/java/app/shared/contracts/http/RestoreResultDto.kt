/*
 * Restore outcome: the validation report, whether data was restored or rolled back, and any
 * errors.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RestoreResultDto(
    val validation: RestoreValidationDto,
    val restored: Boolean,
    val rolledBack: Boolean,
    val errors: List<String> = emptyList(),
)
