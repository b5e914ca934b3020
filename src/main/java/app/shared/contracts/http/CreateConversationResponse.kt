/*
 * New conversation id, plus an optional customerContext of the request's nested type.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateConversationResponse(
    val conversationId: String,
    val customerContext: CreateConversationRequest.CustomerContext? = null,
)
