/*
 * Serializable payload holding only the question text.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AriaMemoryQueryRequest(
    val question: String,
)
