/*
 * Response carrying only the identifier of the newly posted message.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PostMessageResponse(val messageId: String)
