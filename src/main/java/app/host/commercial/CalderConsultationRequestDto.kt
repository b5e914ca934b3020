/*
 * Serializable consultation request whose question has no default, so decoding requires it.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderConsultationRequestDto(
    val question: String,
)
