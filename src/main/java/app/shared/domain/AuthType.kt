package app.shared.domain

import kotlinx.serialization.Serializable

/** How a provider connection authenticates. */
@Serializable
enum class AuthType { OAUTH2, API_KEY }
