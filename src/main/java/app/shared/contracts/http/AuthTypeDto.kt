/*
 * Serializable authentication types: API key, OAuth 2, or none.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AuthTypeDto { API_KEY, OAUTH2, NONE }
