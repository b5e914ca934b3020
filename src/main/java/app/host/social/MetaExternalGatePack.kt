package app.host.social

import kotlinx.serialization.Serializable

/**
 * Single structured view of the Meta external publishing gates for Facebook
 * and Instagram.
 *
 * Boolean presence flags never carry secret values, only whether they are
 * present.
 */
@Serializable
data class MetaExternalGatePack(
    val metaAppState: String,
    val metaAppIdPresent: Boolean,
    val metaAppSecretPresent: Boolean,
    val metaAccessTokenPresent: Boolean,
    val metaProducts: List<String>,
    /** Configured permissions. */
    val metaPermissions: List<String>,
    /** Permissions currently granted. */
    val grantedPermissions: List<String>,
    val facebookPageId: String,
    val instagramAccountId: String,
    val pageAdminState: String,
    val instagramLinkState: String,
    val facebookReadiness: MetaScopeReadiness,
    val instagramReadiness: MetaScopeReadiness,
    /** OAuth redirect URI. */
    val redirectUri: String,
    val liveFacebookPublishReady: Boolean,
    val liveInstagramPublishReady: Boolean,
    /** Operator steps still needed. */
    val exactOperatorAction: List<String>,
    val successSignal: String,
    val evaluatedAt: String,
)
