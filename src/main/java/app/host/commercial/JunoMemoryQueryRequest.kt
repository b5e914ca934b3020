/*
 * Carries a serializable memory query: a required question and an optional identity id or name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because identityIdOrName has a default, input may omit it, and decoding then sets it to null.
 */
@Serializable
data class JunoMemoryQueryRequest(
    val question: String,
    val identityIdOrName: String? = null,
)
