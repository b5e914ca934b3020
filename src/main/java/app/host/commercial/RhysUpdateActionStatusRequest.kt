/*
 * Serializable request with a free-text action status; approval defaults to false and notes to
 * empty when omitted.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysUpdateActionStatusRequest(
    val status: String,
    val founderApproved: Boolean = false,
    val notes: String = "",
)
