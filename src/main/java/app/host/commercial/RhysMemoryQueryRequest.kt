/*
 * Serializable request carrying only the question text to be answered.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysMemoryQueryRequest(
    val question: String,
)
