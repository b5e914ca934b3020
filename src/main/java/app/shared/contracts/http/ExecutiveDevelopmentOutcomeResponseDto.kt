/*
 * Returns the stored outcome record together with a revision.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveDevelopmentOutcomeResponseDto(
    val revision: Long,
    val record: ExecutiveDevelopmentOutcomeRecordDto,
)
