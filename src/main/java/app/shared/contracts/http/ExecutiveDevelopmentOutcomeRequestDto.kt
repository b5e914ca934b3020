/*
 * Reports an outcome against a stored turn, identified by sourceTurnMessageId.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveDevelopmentOutcomeRequestDto(
    val sourceTurnMessageId: String,
    val reportedStatus: String,
    val observation: String,
)
