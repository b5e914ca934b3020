/*
 * Holds the result of checking one social provider's OAuth callback setup: the public origin, the
 * callback routes, the full LinkedIn and Meta redirect URIs, and check flags that stay false until
 * set.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Full URIs are stored strings, not computed, so origin plus linkedInCallbackRoute equals
 * fullLinkedInRedirectUri only while both are edited together; since every field has a default,
 * decoding accepts input missing any field.
 */
@Serializable
data class SocialOAuthCallbackValidation(
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
    val publicProductionOrigin: String = "https://social-host.example",
    val socialOAuthCallbackRoute: String = "/api/portal/ezra/social/linkedin/oauth/callback",
    val fullRedirectUri: String = "https://social-host.example/api/portal/ezra/social/linkedin/oauth/callback",
    val linkedInCallbackRoute: String = "/api/portal/ezra/social/linkedin/oauth/callback",
    val metaCallbackRoute: String = "/api/portal/ezra/social/meta/oauth/callback",
    val fullLinkedInRedirectUri: String = "https://social-host.example/api/portal/ezra/social/linkedin/oauth/callback",
    val fullMetaRedirectUri: String = "https://social-host.example/api/portal/ezra/social/meta/oauth/callback",
    val routeImplementedInHost: Boolean = false,
    val httpsValid: Boolean = false,
    val callbackHandlesState: Boolean = false,
    val callbackHandlesError: Boolean = false,
    val callbackHandlesCode: Boolean = false,
    val callbackSecretSafe: Boolean = false,
)
