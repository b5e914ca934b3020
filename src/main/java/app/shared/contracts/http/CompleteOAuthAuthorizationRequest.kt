package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The tenant comes from the query string, not this body. */
@Serializable
data class CompleteOAuthAuthorizationRequest(
    val attemptId: String,
    val state: String,
    val code: String,
)
