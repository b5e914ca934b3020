/*
 * Adapts Facebook Page and Instagram Business publishing through the Meta Graph API to the
 * SocialPublishingConnector contract, whose shared types carry LinkedIn names. Whenever a method
 * needs readiness, metaConnectionStatus rebuilds the connection state from environment variables.
 * From that state it derives per-channel readiness, capabilities, overall health and a customer
 * message, and toProviderConfig folds the two-channel record into the single-channel shape for
 * this instance's provider. Publishing, readback, metrics and comment replies check readiness or
 * capability first, then read the token through accessToken, and only then call the injected
 * transport. HTTP failures and exceptions raised inside request blocks come back as outcome
 * values, with exception and response text passed through sanitizeSecretOutput.
 */
package app.host.social

import app.host.commercial.LinkedInTransport
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each instance serves the one channel named by provider. toProviderConfig, organisationIdentity
 * and retrievePost treat any value other than INSTAGRAM as Facebook, whereas payload building
 * rejects channels other than these two. Every environment read goes through envProvider and every
 * timestamp through clock, so callers can substitute both.
 */
class MetaSocialPublishingConnector(
    override val provider: SocialProviderType = SocialProviderType.FACEBOOK,
    private val transport: LinkedInTransport,
    private val envProvider: (String) -> String? = { System.getenv(it) },
    private val clock: () -> Instant = { Instant.now() }
) : SocialPublishingConnector {
    // Encodes the preview payloads and parses Graph API responses into JsonElement trees;
    // publishCommentReply also uses it to escape strings.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        /**
         * Endpoints in this class are built from this base, then the graph API version segment,
         * then an object ID with an optional edge or query.
         */
        const val META_GRAPH_BASE_URL = "https://graph.facebook.com"
        /**
         * Sentinel page ID. When the resolved page ID equals it, metaConnectionStatus treats the
         * page as unconfigured, so neither channel can reach READY while it remains.
         */
        const val DEFAULT_FACEBOOK_PAGE_ID = "colter-facebook-page-unconfigured"
        /**
         * Sentinel Instagram account ID. While it is the resolved ID, Instagram readiness is
         * INSTAGRAM_ACCOUNT_NOT_LINKED unless an earlier check fails first, and an inferred link
         * flag comes out false.
         */
        const val DEFAULT_INSTAGRAM_ACCOUNT_ID = "colter-instagram-business-unconfigured"
        /**
         * Becomes the redirectUri whenever the existing record has none, and disconnectMeta always
         * uses it.
         */
        const val DEFAULT_META_REDIRECT_URI = "https://portal-host.example/api/portal/ezra/social/meta/oauth/callback"

        /**
         * Facebook readiness needs every entry in the merged granted set. The list is also quoted
         * in the permission status message and reported as Facebook's required publishing scopes.
         */
        val REQUIRED_FACEBOOK_PERMISSIONS: List<String> = listOf(
            "pages_manage_posts",
            "pages_read_engagement"
        )

        /**
         * Instagram readiness needs every entry. pages_read_engagement is shared with the Facebook
         * list, so one grant serves both checks.
         */
        val REQUIRED_INSTAGRAM_PERMISSIONS: List<String> = listOf(
            "instagram_basic",
            "instagram_content_publish",
            "pages_read_engagement"
        )

        /**
         * validateChannelRequirements checks the format against this set; any other format adds an
         * issue and blocks publishing.
         */
        val SUPPORTED_FACEBOOK_FORMATS: Set<SocialPostFormat> = setOf(
            SocialPostFormat.TEXT,
            SocialPostFormat.TEXT_IMAGE,
            SocialPostFormat.TEXT_LINK
        )

        /**
         * Only image formats are accepted for Instagram, so TEXT and TEXT_LINK fail validation,
         * and both accepted formats still need exactly one image asset.
         */
        val SUPPORTED_INSTAGRAM_FORMATS: Set<SocialPostFormat> = setOf(
            SocialPostFormat.TEXT_IMAGE,
            SocialPostFormat.IMAGE_CAPTION
        )

        const val PRODUCTION_PORTAL_ORIGIN = "https://portal-host.example"
        const val META_OAUTH_CALLBACK_ROUTE = "/api/portal/ezra/social/meta/oauth/callback"
        const val DEFAULT_META_OAUTH_REDIRECT_URI = "https://portal-host.example/api/portal/ezra/social/meta/oauth/callback"
    }

    // Maps the shared connect request onto a Meta one. The page ID comes from organizationUrn and
    // the Instagram ID from memberActorUrn, each with its URN prefix stripped. For example,
    // 'urn:meta:page:123' gives page ID '123', while a blank URN, or one that is exactly the
    // prefix, falls back to the sentinel page ID.
    override fun connect(
        tenantId: String,
        actorId: String,
        request: LinkedInConnectRequest
    ): SocialProviderConfiguration {
        val fbPageId = request.organizationUrn.removePrefix("urn:meta:page:").ifBlank { DEFAULT_FACEBOOK_PAGE_ID }
        // A null memberActorUrn selects the sentinel Instagram ID; a URN without the prefix is
        // kept whole.
        val igAccountId = request.memberActorUrn?.removePrefix("urn:meta:ig:") ?: DEFAULT_INSTAGRAM_ACCOUNT_ID
        // Page admin status is inferred only from pages_manage_posts being among the granted
        // scopes. The account counts as linked unless memberActorUrn is null or ends with
        // 'unlinked'. Environment flags can still override both in metaConnectionStatus.
        val metaRequest = MetaConnectRequest(
            facebookPageId = fbPageId,
            instagramAccountId = igAccountId,
            grantedPermissions = request.grantedScopes,
            pageAdminVerified = request.grantedScopes.contains("pages_manage_posts"), // Based on scopes
            instagramAccountLinked = request.memberActorUrn != null && !request.memberActorUrn.endsWith("unlinked"),
            tokenExpiresAt = request.tokenExpiresAt
        )
        // connectMeta returns a fully re-resolved two-channel record, which toProviderConfig
        // narrows to this instance's channel.
        val metaConfig = connectMeta(tenantId, metaRequest)
        return toProviderConfig(metaConfig)
    }

    // Merges the request into an existing or blank record, then re-resolves it through
    // metaConnectionStatus. That call recomputes readiness, capabilities, health, message and
    // timestamp, so the 'CONNECTING' health set below never survives into the result.
    fun connectMeta(
        tenantId: String,
        request: MetaConnectRequest,
        existing: MetaProviderConfiguration? = null
    ): MetaProviderConfiguration {
        val now = clock().toString()
        // A DISCONNECTED record is returned untouched, so reconnecting needs a null or
        // non-disconnected existing value.
        if (existing?.connectionHealth == "DISCONNECTED") {
            return existing
        }
        // With no existing record, one is built from constructor defaults with only lastVerifiedAt
        // set.
        val current = existing ?: MetaProviderConfiguration(lastVerifiedAt = now)

        // Trimming happens before the emptiness test, so '  ' counts as empty and falls back to
        // the same defaults disconnectMeta uses.
        val fbId = request.facebookPageId.trim().ifEmpty { DEFAULT_FACEBOOK_PAGE_ID }
        val fbName = request.facebookPageName.trim().ifEmpty { "EXAMPLECO" }
        val fbUrl = request.facebookPageUrl.trim().ifEmpty { "https://www.facebook.com/examplecohq" }
        val igId = request.instagramAccountId.trim().ifEmpty { DEFAULT_INSTAGRAM_ACCOUNT_ID }
        val igHandle = request.instagramHandle.trim().ifEmpty { "@examplecohq" }
        val igUrl = request.instagramProfileUrl.trim().ifEmpty { "https://www.instagram.com/examplecohq/" }
        // Entries are trimmed, empty ones dropped and duplicates removed in first-seen order: ['
        // a', 'a', ''] becomes ['a'].
        val permissions = request.grantedPermissions.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        // This copy becomes the existing input to metaConnectionStatus. There, environment values
        // for page ID, Instagram ID, expiry, admin and link flags take precedence, and environment
        // permissions are appended rather than replacing these.
        val updated = current.copy(
            facebookPageId = fbId,
            facebookPageName = fbName,
            facebookPageUrl = fbUrl,
            instagramAccountId = igId,
            instagramHandle = igHandle,
            instagramProfileUrl = igUrl,
            grantedPermissions = permissions,
            tokenExpiresAt = request.tokenExpiresAt,
            pageAdminVerified = request.pageAdminVerified,
            instagramAccountLinked = request.instagramAccountLinked,
            connectionHealth = "CONNECTING",
            lastVerifiedAt = now
        )

        // True when the request carries any page ID, Instagram ID, permission or expiry. It is
        // tested on the raw request fields, before any defaults were applied.
        val hasInput = request.facebookPageId.isNotBlank() || request.instagramAccountId.isNotBlank() || request.grantedPermissions.isNotEmpty() || request.tokenExpiresAt != null
        return metaConnectionStatus(tenantId, existing = updated, explicitConnect = hasInput)
    }

    // actorId and prior state play no part: the result is always the disconnected baseline, mapped
    // to this channel.
    override fun disconnect(tenantId: String, actorId: String): SocialProviderConfiguration {
        val metaConfig = disconnectMeta(tenantId)
        return toProviderConfig(metaConfig)
    }

    // Builds a complete baseline instead of copying anything, so permissions, expiry and
    // identities are all reset. Its DISCONNECTED health is the marker that connectMeta,
    // connectionStatus and metaFor test before re-resolving from the environment.
    fun disconnectMeta(tenantId: String): MetaProviderConfiguration {
        val now = clock().toString()
        return MetaProviderConfiguration(
            appIdConfigRef = "env:META_APP_ID",
            appSecretVaultRef = "keychain:colter-meta-app-secret",
            accessTokenVaultRef = "keychain:colter-meta-access-token",
            redirectUri = DEFAULT_META_REDIRECT_URI,
            graphApiVersion = "v21.0",
            facebookPageId = DEFAULT_FACEBOOK_PAGE_ID,
            facebookPageName = "EXAMPLECO",
            facebookPageUrl = "https://www.facebook.com/examplecohq",
            instagramAccountId = DEFAULT_INSTAGRAM_ACCOUNT_ID,
            instagramHandle = "@examplecohq",
            instagramProfileUrl = "https://www.instagram.com/examplecohq/",
            grantedPermissions = emptyList(),
            tokenExpiresAt = null,
            pageAdminVerified = false,
            instagramAccountLinked = false,
            facebookReadiness = MetaScopeReadiness.NOT_AUTHENTICATED,
            instagramReadiness = MetaScopeReadiness.NOT_AUTHENTICATED,
            connectionHealth = "DISCONNECTED",
            facebookPublishingCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            instagramPublishingCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            facebookAnalyticsCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            instagramAnalyticsCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            facebookCommentCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            instagramCommentCapability = SocialMetricCapabilityState.NOT_AUTHORISED,
            customerStatusMessage = "Meta Graph API disconnected. Reconnect Facebook Page and Instagram Business account to enable live publishing.",
            lastVerifiedAt = now
        )
    }

    // Returning a DISCONNECTED value as it stands keeps a deliberate disconnect from being
    // overridden by credentials still present in the environment. Otherwise existing is not passed
    // on, and status is computed from the environment alone.
    override fun connectionStatus(
        tenantId: String,
        existing: SocialProviderConfiguration?
    ): SocialProviderConfiguration {
        if (existing?.connectionHealth == "DISCONNECTED") {
            return existing
        }
        val metaConfig = metaConnectionStatus(tenantId)
        return toProviderConfig(metaConfig)
    }

    // Central resolver. It reads credentials, token, permissions, identities and flags from the
    // environment, layers them over existing, and derives per-channel readiness, capabilities,
    // health and a customer message. It makes no network call, so readiness reflects configuration
    // only, not what the Graph API would accept.
    fun metaConnectionStatus(
        tenantId: String,
        existing: MetaProviderConfiguration? = null,
        explicitConnect: Boolean = false
    ): MetaProviderConfiguration {
        val now = clock().toString()
        
        // Each credential prefers the primary variable and falls back to the second name. A blank
        // or whitespace-only primary value counts as absent, so the fallback is still read.
        val appId = envProvider("META_APP_ID")?.trim()?.takeIf { it.isNotEmpty() }
            ?: envProvider("COLTER_META_APP_ID")?.trim()?.takeIf { it.isNotEmpty() }
        val appSecret = envProvider("META_APP_SECRET")?.trim()?.takeIf { it.isNotEmpty() }
            ?: envProvider("COLTER_META_APP_SECRET")?.trim()?.takeIf { it.isNotEmpty() }
        val token = envProvider("META_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
            ?: envProvider("COLTER_META_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        
        val permissionsStr = envProvider("META_GRANTED_PERMISSIONS")
            ?: envProvider("COLTER_META_GRANTED_PERMISSIONS")
        // Permissions may be separated by commas, spaces or both. 'pages_manage_posts,
        // pages_read_engagement' yields two names once the empty piece between the comma and the
        // space is filtered out.
        val envPermissions = permissionsStr?.split(',', ' ')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        
        val fbId = envProvider("META_FACEBOOK_PAGE_ID")?.trim()?.takeIf { it.isNotEmpty() }
        val igId = envProvider("META_INSTAGRAM_ACCOUNT_ID")?.trim()?.takeIf { it.isNotEmpty() }
        val pageAdmin = envProvider("META_PAGE_ADMIN_VERIFIED")?.trim()?.lowercase()
        val igLinked = envProvider("META_INSTAGRAM_LINKED")?.trim()?.lowercase()
        // An expiry from the environment wins over the stored one; a blank environment value falls
        // back to existing.
        val tokenExp = envProvider("META_TOKEN_EXPIRES_AT")?.trim()?.takeIf { it.isNotEmpty() } ?: existing?.tokenExpiresAt

        // Stored permissions come first, then new environment ones. The environment can add
        // permissions but never remove stored ones.
        val mergedPermissions = (existing?.grantedPermissions.orEmpty() + envPermissions).distinct()
        
        // Each identity resolves from the environment first, then from existing, then from the
        // sentinel default.
        val resolvedFbId = fbId ?: existing?.facebookPageId ?: DEFAULT_FACEBOOK_PAGE_ID
        val resolvedIgId = igId ?: existing?.instagramAccountId ?: DEFAULT_INSTAGRAM_ACCOUNT_ID
        
        // Expiry counts as reached when the instant is not strictly after now, so an expiry equal
        // to the current clock already blocks. An unparseable value such as 'soon' is treated as
        // expired. With no expiry at all, the token is assumed valid.
        val tokenExpiredByConfig = if (tokenExp != null) {
            runCatching { !Instant.parse(tokenExp).isAfter(clock()) }.getOrDefault(true)
        } else false

        // App ID and secret are both needed; either one alone leaves both channels at
        // NO_CREDENTIALS.
        val hasCredentials = appId != null && appSecret != null
        // A token counts only when SOCIAL_CREDENTIAL_TENANT_ID matches the requested tenant
        // exactly after trimming. For tenant 't1' with binding 't2', or with no binding, both
        // channels become NOT_AUTHENTICATED even though accessToken() would still return the
        // token.
        val hasToken = token != null && envProvider("SOCIAL_CREDENTIAL_TENANT_ID")?.trim() == tenantId
        
        // Only 'true' or 'false', in any letter case, override. Any other value, such as 'yes',
        // falls back to the stored flag and then to false.
        val hasPageAdmin = when (pageAdmin) {
            "true" -> true
            "false" -> false
            else -> existing?.pageAdminVerified ?: false
        }
        
        // With no environment override and no stored flag, linkage is inferred from the resolved
        // ID: any ID other than the sentinel or 'unlinked' counts as linked.
        val hasIgLinked = when (igLinked) {
            "true" -> true
            "false" -> false
            else -> existing?.instagramAccountLinked ?: (resolvedIgId != DEFAULT_INSTAGRAM_ACCOUNT_ID && resolvedIgId != "unlinked")
        }
        
        // These two checks gate readiness; the finer checks below only narrow capabilities of an
        // already READY channel. pages_read_engagement and pages_manage_posts are both required
        // here, so a READY Facebook channel always gets analytics and comment capability.
        val hasFacebookPermissions = REQUIRED_FACEBOOK_PERMISSIONS.all { it in mergedPermissions }
        val hasInstagramPermissions = REQUIRED_INSTAGRAM_PERMISSIONS.all { it in mergedPermissions }
        
        // Fine-grained capabilities
        val hasFacebookAnalyticsPerms = "pages_read_engagement" in mergedPermissions
        // instagram_manage_insights is not a readiness permission, so a READY Instagram channel
        // can still have analytics NOT_AUTHORISED.
        val hasInstagramAnalyticsPerms = "instagram_manage_insights" in mergedPermissions && "instagram_basic" in mergedPermissions
        val hasFacebookCommentPerms = "pages_manage_engagement" in mergedPermissions || "pages_manage_posts" in mergedPermissions
        // Instagram replies need instagram_manage_comments, which readiness does not require.
        val hasInstagramCommentPerms = "instagram_manage_comments" in mergedPermissions
        
        // Checks run in a fixed order and the first failure wins. For example, with credentials, a
        // bound token and no expiry, a missing pages_manage_posts gives INSUFFICIENT_PERMISSION
        // even if the page ID is also the sentinel.
        val facebookReadiness = when {
            !hasCredentials -> MetaScopeReadiness.NO_CREDENTIALS
            !hasToken -> MetaScopeReadiness.NOT_AUTHENTICATED
            tokenExpiredByConfig -> MetaScopeReadiness.TOKEN_EXPIRED
            !hasFacebookPermissions -> MetaScopeReadiness.INSUFFICIENT_PERMISSION
            // Verified admin status and a real page ID are both needed; the sentinel page ID
            // blocks READY even when admin is verified.
            !hasPageAdmin || resolvedFbId == DEFAULT_FACEBOOK_PAGE_ID -> MetaScopeReadiness.PAGE_ADMIN_REQUIRED
            else -> MetaScopeReadiness.READY
        }

        // Shares its first three checks with Facebook, so NO_CREDENTIALS, NOT_AUTHENTICATED and
        // TOKEN_EXPIRED always agree across the two channels. Beyond linking, Instagram also needs
        // the Facebook page admin condition.
        val instagramReadiness = when {
            !hasCredentials -> MetaScopeReadiness.NO_CREDENTIALS
            !hasToken -> MetaScopeReadiness.NOT_AUTHENTICATED
            tokenExpiredByConfig -> MetaScopeReadiness.TOKEN_EXPIRED
            !hasInstagramPermissions -> MetaScopeReadiness.INSUFFICIENT_PERMISSION
            // An ID of 'unlinked' or the sentinel blocks here even when the linked flag is true.
            !hasIgLinked || resolvedIgId == DEFAULT_INSTAGRAM_ACCOUNT_ID || resolvedIgId == "unlinked" -> MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED
            // IG linked is only READY if FB page is also verified admin
            !hasPageAdmin || resolvedFbId == DEFAULT_FACEBOOK_PAGE_ID -> MetaScopeReadiness.PAGE_ADMIN_REQUIRED
            else -> MetaScopeReadiness.READY
        }

        // Publishing follows readiness directly; no permission test is added beyond the one
        // readiness already made.
        val fbPublishCap = if (facebookReadiness == MetaScopeReadiness.READY) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED
        val igPublishCap = if (instagramReadiness == MetaScopeReadiness.READY) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED
        
        // Analytics and comments need READY plus their own permission. Failing either gives
        // NOT_AUTHORISED, never UNSUPPORTED.
        val fbAnalyticsCap = if (facebookReadiness == MetaScopeReadiness.READY && hasFacebookAnalyticsPerms) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED
        val igAnalyticsCap = if (instagramReadiness == MetaScopeReadiness.READY && hasInstagramAnalyticsPerms) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED
        
        val fbCommentCap = if (facebookReadiness == MetaScopeReadiness.READY && hasFacebookCommentPerms) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED
        val igCommentCap = if (instagramReadiness == MetaScopeReadiness.READY && hasInstagramCommentPerms) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED

        // Branch order sets precedence: both READY gives HEALTHY_READY, and one READY gives
        // PARTIAL_READY whatever the other's problem. Facebook READY with Instagram
        // INSUFFICIENT_PERMISSION therefore yields PARTIAL_READY. Missing credentials match no
        // named branch and end in AWAITING_META_APP_CONFIGURATION.
        val connectionHealth = when {
            facebookReadiness == MetaScopeReadiness.READY && instagramReadiness == MetaScopeReadiness.READY -> "HEALTHY_READY"
            facebookReadiness == MetaScopeReadiness.READY || instagramReadiness == MetaScopeReadiness.READY -> "PARTIAL_READY"
            facebookReadiness == MetaScopeReadiness.TOKEN_EXPIRED || instagramReadiness == MetaScopeReadiness.TOKEN_EXPIRED -> "TOKEN_EXPIRED_REFRESH_REQUIRED"
            facebookReadiness == MetaScopeReadiness.NOT_AUTHENTICATED -> "NOT_AUTHENTICATED"
            facebookReadiness == MetaScopeReadiness.INSUFFICIENT_PERMISSION || instagramReadiness == MetaScopeReadiness.INSUFFICIENT_PERMISSION -> "INSUFFICIENT_META_PERMISSION"
            // When neither channel is READY, a Facebook admin problem is reported ahead of an
            // Instagram linking problem.
            facebookReadiness == MetaScopeReadiness.PAGE_ADMIN_REQUIRED -> "PAGE_ADMIN_REQUIRED"
            instagramReadiness == MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> "INSTAGRAM_ACCOUNT_NOT_LINKED"
            else -> "AWAITING_META_APP_CONFIGURATION"
        }

        // The message has its own precedence, with permission and admin branches ahead of expiry.
        // Expiry still reaches its branch because it always applies to both channels at once.
        // Facebook READY with Instagram INSUFFICIENT_PERMISSION gives the permission message, not
        // a partial-success one.
        val statusMessage = when {
            facebookReadiness == MetaScopeReadiness.READY && instagramReadiness == MetaScopeReadiness.READY ->
                "Meta Graph API connected for Facebook Page ($resolvedFbId) and Instagram Business ($resolvedIgId)."
            facebookReadiness == MetaScopeReadiness.READY && instagramReadiness == MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED ->
                "Facebook Page ($resolvedFbId) is READY; Instagram Business account is not linked to the Facebook Page."
            facebookReadiness == MetaScopeReadiness.NO_CREDENTIALS ->
                "Meta Graph API (Facebook Page & Instagram Business) awaiting external app configuration."
            facebookReadiness == MetaScopeReadiness.NOT_AUTHENTICATED ->
                "Meta App registered; awaiting Facebook Page and Instagram Business OAuth authentication."
            facebookReadiness == MetaScopeReadiness.INSUFFICIENT_PERMISSION || instagramReadiness == MetaScopeReadiness.INSUFFICIENT_PERMISSION ->
                "Meta token lacks required permissions (Facebook: ${REQUIRED_FACEBOOK_PERMISSIONS.joinToString(", ")}; Instagram: ${REQUIRED_INSTAGRAM_PERMISSIONS.joinToString(", ")})."
            facebookReadiness == MetaScopeReadiness.PAGE_ADMIN_REQUIRED ->
                "Verified Facebook Page admin access is required before live Graph API publishing."
            facebookReadiness == MetaScopeReadiness.TOKEN_EXPIRED ->
                "Meta Graph API access token has expired and requires refresh."
            else ->
                "Meta readiness: Facebook=${facebookReadiness}, Instagram=${instagramReadiness}."
        }

        // Returns a fresh object. References and display names come from existing or from
        // defaults. Readiness, capabilities, health, message, merged permissions and
        // lastVerifiedAt are always recomputed here, and the analytics and comment permission
        // lists are fixed rather than taken from the grants.
        return MetaProviderConfiguration(
            appIdConfigRef = existing?.appIdConfigRef ?: "env:META_APP_ID",
            appSecretVaultRef = existing?.appSecretVaultRef ?: "keychain:colter-meta-app-secret",
            accessTokenVaultRef = existing?.accessTokenVaultRef ?: "keychain:colter-meta-access-token",
            redirectUri = existing?.redirectUri ?: DEFAULT_META_REDIRECT_URI,
            graphApiVersion = existing?.graphApiVersion ?: "v21.0",
            facebookPageId = resolvedFbId,
            facebookPageName = existing?.facebookPageName ?: "EXAMPLECO",
            facebookPageUrl = existing?.facebookPageUrl ?: "https://www.facebook.com/examplecohq",
            instagramAccountId = resolvedIgId,
            instagramHandle = existing?.instagramHandle ?: "@examplecohq",
            instagramProfileUrl = existing?.instagramProfileUrl ?: "https://www.instagram.com/examplecohq/",
            grantedPermissions = mergedPermissions,
            requiredFacebookPermissions = REQUIRED_FACEBOOK_PERMISSIONS,
            requiredInstagramPermissions = REQUIRED_INSTAGRAM_PERMISSIONS,
            requiredAnalyticsPermissions = listOf("pages_read_engagement", "instagram_manage_insights"),
            requiredCommentPermissions = listOf("pages_manage_engagement", "instagram_manage_comments"),
            tokenExpiresAt = tokenExp,
            pageAdminVerified = hasPageAdmin,
            instagramAccountLinked = hasIgLinked,
            facebookReadiness = facebookReadiness,
            instagramReadiness = instagramReadiness,
            connectionHealth = connectionHealth,
            facebookPublishingCapability = fbPublishCap,
            instagramPublishingCapability = igPublishCap,
            facebookAnalyticsCapability = fbAnalyticsCap,
            instagramAnalyticsCapability = igAnalyticsCap,
            facebookCommentCapability = fbCommentCap,
            instagramCommentCapability = igCommentCap,
            customerStatusMessage = statusMessage,
            lastVerifiedAt = now
        )
    }

    // Projects the two-channel record onto the single-channel shared shape. An Instagram instance
    // puts the Instagram URN in organizationUrn and the bare page ID in memberActorUrn. A Facebook
    // instance does the reverse, with the page URN and the bare Instagram ID. Capabilities and
    // required publishing scopes follow the same choice.
    private fun toProviderConfig(meta: MetaProviderConfiguration): SocialProviderConfiguration {
        val isInstagram = this.provider == SocialProviderType.INSTAGRAM
        val readiness = if (isInstagram) meta.instagramReadiness else meta.facebookReadiness
        val orgUrn = if (isInstagram) "urn:meta:ig:${meta.instagramAccountId}" else "urn:meta:page:${meta.facebookPageId}"
        val memberUrn = if (isInstagram) meta.facebookPageId else meta.instagramAccountId
        
        // This when expression covers every MetaScopeReadiness value, so an added value will not
        // compile until it is mapped here. Both account-level problems map to ORG_ADMIN_REQUIRED,
        // and missing app credentials are reported as INSUFFICIENT_SCOPE.
        val linkedInReadiness = when (readiness) {
            MetaScopeReadiness.READY -> LinkedInScopeReadiness.READY
            MetaScopeReadiness.TOKEN_EXPIRED -> LinkedInScopeReadiness.TOKEN_EXPIRED
            MetaScopeReadiness.NOT_AUTHENTICATED -> LinkedInScopeReadiness.NOT_AUTHENTICATED
            MetaScopeReadiness.PAGE_ADMIN_REQUIRED, MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
            MetaScopeReadiness.INSUFFICIENT_PERMISSION, MetaScopeReadiness.NO_CREDENTIALS -> LinkedInScopeReadiness.INSUFFICIENT_SCOPE
        }
        
        // The refresh-token reference and the admin scopes are fixed here because the Meta record
        // carries neither.
        return SocialProviderConfiguration(
            provider = this.provider,
            clientIdConfigRef = meta.appIdConfigRef,
            clientSecretVaultRef = meta.appSecretVaultRef,
            accessTokenVaultRef = meta.accessTokenVaultRef,
            refreshTokenVaultRef = "keychain:colter-meta-refresh-token",
            redirectUri = meta.redirectUri,
            organizationUrn = orgUrn,
            memberActorUrn = memberUrn,
            grantedScopes = meta.grantedPermissions,
            requiredPublishingScopes = if (isInstagram) meta.requiredInstagramPermissions else meta.requiredFacebookPermissions,
            requiredReadingScopes = meta.requiredAnalyticsPermissions,
            requiredAdminScopes = listOf("pages_show_list"),
            tokenExpiresAt = meta.tokenExpiresAt,
            scopeReadiness = linkedInReadiness,
            connectionHealth = meta.connectionHealth,
            publishingCapabilityState = if (isInstagram) meta.instagramPublishingCapability else meta.facebookPublishingCapability,
            analyticsCapabilityState = if (isInstagram) meta.instagramAnalyticsCapability else meta.facebookAnalyticsCapability,
            commentWriteCapabilityState = if (isInstagram) meta.instagramCommentCapability else meta.facebookCommentCapability,
            customerStatusMessage = meta.customerStatusMessage,
            lastVerifiedAt = meta.lastVerifiedAt
        )
    }

    // Identity is resolved from the environment through metaFor, so config matters only through
    // its DISCONNECTED health. Name and URL come from defaults because metaConnectionStatus runs
    // without an existing record. The identity is active only while this channel is READY.
    override fun organisationIdentity(
        tenantId: String,
        config: SocialProviderConfiguration
    ): LinkedInOrganisationIdentity {
        val resolved = metaFor(tenantId, config)
        return if (this.provider == SocialProviderType.INSTAGRAM) {
            LinkedInOrganisationIdentity(
                organizationUrn = "urn:meta:ig:${resolved.instagramAccountId}",
                organizationName = resolved.instagramHandle,
                companyPageUrl = resolved.instagramProfileUrl,
                active = resolved.instagramReadiness == MetaScopeReadiness.READY
            )
        } else {
            LinkedInOrganisationIdentity(
                organizationUrn = "urn:meta:page:${resolved.facebookPageId}",
                organizationName = resolved.facebookPageName,
                companyPageUrl = resolved.facebookPageUrl,
                active = resolved.facebookReadiness == MetaScopeReadiness.READY
            )
        }
    }

    // Builds the preview payload without resolving readiness. A throwaway record holds only the
    // IDs parsed from organizationUrn and a timestamp, leaving other fields at constructor
    // defaults. A variant's idempotency key, when present, replaces the post's.
    override fun buildRestPostPayload(
        post: SocialPost,
        organizationUrn: String,
        assets: List<SocialAsset>
    ): String {
        // The first variant for this provider wins; with none, every field comes from the post.
        val variant = post.variants.firstOrNull { it.provider == this.provider }
        // Each prefix is stripped independently from the same URN, so 'urn:meta:ig:77' yields
        // Instagram ID '77' while pageId keeps the whole string.
        val pageId = organizationUrn.removePrefix("urn:meta:page:").ifBlank { DEFAULT_FACEBOOK_PAGE_ID }
        val igAccountId = organizationUrn.removePrefix("urn:meta:ig:").ifBlank { DEFAULT_INSTAGRAM_ACCOUNT_ID }
        
        val mockConfig = MetaProviderConfiguration(
            facebookPageId = pageId,
            instagramAccountId = igAccountId,
            lastVerifiedAt = clock().toString()
        )
        return buildChannelGraphPayload(this.provider, post, variant, mockConfig, assets, variant?.idempotencyKey ?: post.idempotencyKey)
    }

    // Produces a JSON description of the request, not the exact wire body. It includes bookkeeping
    // keys (provider, endpoint, format, IDs, client_mutation_id) that publishChannelPost reads or
    // strips before sending, and the same string is stored as requestPayloadJson on outcomes.
    // Channels other than FACEBOOK and INSTAGRAM throw IllegalStateException from error().
    fun buildChannelGraphPayload(
        channel: SocialProviderType,
        post: SocialPost,
        variant: SocialChannelVariant?,
        metaConfig: MetaProviderConfiguration,
        assets: List<SocialAsset>,
        idempotencyKey: String
    ): String {
        // Each field prefers the variant. For asset IDs, an empty variant list counts as unset, so
        // a variant with [] inherits the post's IDs.
        val format = variant?.format ?: post.format
        val url = variant?.targetUrl ?: post.targetUrl
        val assetIds = variant?.assetIds?.ifEmpty { post.assetIds } ?: post.assetIds
        // Only one asset is embedded: the first in the assets list whose ID is requested, whatever
        // the order of assetIds. With no match, the image URL and alt text become empty strings.
        val asset = assets.firstOrNull { it.assetId in assetIds }
        // The text is the composed message (hook, body, call to action, hashtags), not the raw
        // body.
        val message = buildChannelMessage(channel, post, variant)

        return when (channel) {
            SocialProviderType.FACEBOOK -> {
                // TEXT_IMAGE goes to the page photos edge with caption and url. Every other
                // format, including unsupported ones, goes to the feed edge with message.
                val endpoint = if (format == SocialPostFormat.TEXT_IMAGE) {
                    "$META_GRAPH_BASE_URL/${metaConfig.graphApiVersion}/${metaConfig.facebookPageId}/photos"
                } else {
                    "$META_GRAPH_BASE_URL/${metaConfig.graphApiVersion}/${metaConfig.facebookPageId}/feed"
                }
                json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("provider", "FACEBOOK")
                    put("endpoint", endpoint)
                    put("page_id", metaConfig.facebookPageId)
                    put("format", format.name)
                    put("published", true)
                    if (format == SocialPostFormat.TEXT_IMAGE) {
                        put("caption", message)
                        put("url", asset?.storageRef ?: "")
                        put("alt_text_custom", asset?.altText ?: "")
                    } else {
                        put("message", message)
                        // A link is attached only for TEXT_LINK with a non-blank URL. The URL may
                        // still appear inside the message through the call-to-action line.
                        if (format == SocialPostFormat.TEXT_LINK && url.isNotBlank()) {
                            put("link", url)
                        }
                    }
                    // The Facebook send path strips this key from the body, and the same key
                    // travels as the X-Idempotency-Key header instead.
                    put("client_mutation_id", idempotencyKey)
                })
            }
            SocialProviderType.INSTAGRAM -> {
                // Instagram publishing takes two requests: create a media container, then publish
                // that container by its ID.
                val containerEndpoint = "$META_GRAPH_BASE_URL/${metaConfig.graphApiVersion}/${metaConfig.instagramAccountId}/media"
                val publishEndpoint = "$META_GRAPH_BASE_URL/${metaConfig.graphApiVersion}/${metaConfig.instagramAccountId}/media_publish"
                json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("provider", "INSTAGRAM")
                    put("ig_user_id", metaConfig.instagramAccountId)
                    put("format", format.name)
                    put("two_step_flow", "CONTAINER_THEN_PUBLISH")
                    put("step_1_create_container", buildJsonObject {
                        put("endpoint", containerEndpoint)
                        put("image_url", asset?.storageRef ?: "")
                        put("caption", message)
                        put("alt_text", asset?.altText ?: "")
                    })
                    put("step_2_publish_container", buildJsonObject {
                        put("endpoint", publishEndpoint)
                        // A literal placeholder that is never sent. publishChannelPost posts the
                        // real container ID from step 1's response to an endpoint it rebuilds
                        // itself.
                        put("creation_id", "{{STEP_1_CONTAINER_ID}}")
                    })
                    put("client_mutation_id", idempotencyKey)
                })
            }
            else -> error("MetaSocialPublishingConnector only supports FACEBOOK and INSTAGRAM")
        }
    }

    // Collects every problem instead of stopping at the first, and returns an empty list when the
    // post may be sent. It reads only the post, variant and asset metadata, never the connection
    // state. Channels other than Facebook and Instagram always pass.
    fun validateChannelRequirements(
        channel: SocialProviderType,
        post: SocialPost,
        variant: SocialChannelVariant?,
        assets: List<SocialAsset>
    ): List<String> {
        val issues = mutableListOf<String>()
        val format = variant?.format ?: post.format
        // Blankness is tested on the raw body, while the Instagram length limit below is tested on
        // the composed caption.
        val message = variant?.body ?: post.body
        val url = variant?.targetUrl ?: post.targetUrl
        val assetIds = variant?.assetIds?.ifEmpty { post.assetIds } ?: post.assetIds
        // Every requested asset found in the list is checked, not only the first; requested IDs
        // absent from assets do not count.
        val requestedAssets = assets.filter { it.assetId in assetIds }

        when (channel) {
            SocialProviderType.FACEBOOK -> {
                if (format !in SUPPORTED_FACEBOOK_FORMATS) {
                    issues += "Facebook initial connector supports TEXT, TEXT_IMAGE, and TEXT_LINK formats; got $format."
                }
                if (message.isBlank()) {
                    issues += "Facebook message cannot be blank."
                }
                if (format == SocialPostFormat.TEXT_LINK && url.isBlank()) {
                    issues += "Facebook TEXT_LINK post requires a targetUrl."
                }
                // Each matching asset must be APPROVED and rights-verified, and every failing
                // asset adds its own issue.
                if (format == SocialPostFormat.TEXT_IMAGE) {
                    if (requestedAssets.isEmpty()) {
                        issues += "Facebook TEXT_IMAGE post requires an approved image asset."
                    } else {
                        for (asset in requestedAssets) {
                            if (!asset.rightsVerified || asset.approvalStatus != "APPROVED") {
                                issues += "Facebook image asset '${asset.assetId}' must be APPROVED with rightsVerified=true."
                            }
                        }
                    }
                }
            }
            SocialProviderType.INSTAGRAM -> {
                if (format !in SUPPORTED_INSTAGRAM_FORMATS) {
                    issues += "Instagram initial connector supports single-image posts (TEXT_IMAGE) with caption only; got $format."
                }
                if (message.isBlank()) {
                    issues += "Instagram caption cannot be blank."
                }
                // The limit applies to the composed caption. For example, a 2,100-character body
                // plus the three-character dot separator and a 150-character hashtag line makes
                // 2,253 characters and fails.
                val caption = buildChannelMessage(channel, post, variant)
                if (caption.length > 2200) {
                    issues += "Instagram composed caption exceeds 2,200 characters (${caption.length})."
                }
                // Exactly one matching asset is required, so zero or two both fail. The per-asset
                // checks run only when the count is one.
                if (requestedAssets.size != 1) {
                    issues += "Instagram single-image post requires exactly 1 approved image asset (found ${requestedAssets.size})."
                } else {
                    val asset = requestedAssets.first()
                    if (!asset.rightsVerified || asset.approvalStatus != "APPROVED") {
                        issues += "Instagram image asset '${asset.assetId}' must be APPROVED with rightsVerified=true."
                    }
                    // Only the exact string 'image/jpeg' passes; 'image/jpg' or a different letter
                    // case does not.
                    if (asset.mimeType != "image/jpeg") {
                        issues += "Instagram single-image publishing requires a JPEG image; got '${asset.mimeType}'."
                    }
                    val imageUrl = runCatching { URI(asset.storageRef) }.getOrNull()
                    if (
                        imageUrl == null ||
                        imageUrl.scheme != "https" ||
                        imageUrl.host.isNullOrBlank() ||
                        imageUrl.userInfo != null
                    ) {
                        issues += "Instagram image asset '${asset.assetId}' requires a publicly accessible HTTPS media URL."
                    }
                    // A height of 0 or less forces a ratio of 0.0, so the range check fails
                    // instead of dividing by zero. For example, 1080×1350 gives 0.8 and passes at
                    // the lower bound, 1200×600 gives 2.0 and fails, and width 1600 fails whatever
                    // the ratio.
                    val ratio = if (asset.heightPx > 0) asset.widthPx.toDouble() / asset.heightPx else 0.0
                    if (asset.widthPx !in 320..1440 || ratio !in 0.8..1.91) {
                        issues += "Instagram image asset '${asset.assetId}' must be 320-1440 pixels wide with aspect ratio 4:5 to 1.91:1."
                    }
                }
            }
            else -> {}
        }
        return issues
    }

    // Resolves Meta state through metaFor, so config counts only through its DISCONNECTED health,
    // and uses the first variant for this provider.
    override fun publishPost(
        tenantId: String,
        post: SocialPost,
        config: SocialProviderConfiguration,
        assets: List<SocialAsset>,
        idempotencyKey: String,
        founderAuthorised: Boolean
    ): LinkedInPublishOutcome {
        val metaConfig = metaFor(tenantId, config)
        val variant = post.variants.firstOrNull { it.provider == this.provider }
        return publishChannelPost(
            tenantId, this.provider, post, variant, metaConfig, assets, idempotencyKey, founderAuthorised
        )
    }

    // Steps run in this order: tenant check, readiness resolution, payload preview, founder
    // authority, content validation, readiness gate, token, then network. Each refusal before the
    // network returns the same preview and sends no request. Only the final try block reaches the
    // provider.
    fun publishChannelPost(
        tenantId: String,
        channel: SocialProviderType,
        post: SocialPost,
        variant: SocialChannelVariant?,
        metaConfig: MetaProviderConfiguration,
        assets: List<SocialAsset>,
        idempotencyKey: String,
        founderAuthorised: Boolean
    ): LinkedInPublishOutcome {
        // Unlike the refusals below, a post from another tenant throws IllegalArgumentException
        // instead of returning an outcome.
        require(post.tenantId == tenantId) { "Post does not belong to the requested tenant." }
        // metaConfig serves as the existing record, so its identities and permissions carry
        // through unless the environment overrides them.
        val resolvedConfig = metaConnectionStatus(tenantId, metaConfig)
        // Built before any check, so refusals can still report what would have been sent.
        val payload = buildChannelGraphPayload(channel, post, variant, resolvedConfig, assets, idempotencyKey)

        if (!founderAuthorised) {
            return LinkedInPublishOutcome(
                externalPostUrn = null,
                success = false,
                httpStatus = null,
                failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "Explicit founder or governed publish authority is required before live ${channel.name} publication.",
                requestPayloadJson = payload,
                publishedAt = null
            )
        }

        // Validation runs only after founder authority, so an unauthorised post reports
        // AUTH_REQUIRED even if its content is also invalid.
        val validationIssues = validateChannelRequirements(channel, post, variant, assets)
        if (validationIssues.isNotEmpty()) {
            return LinkedInPublishOutcome(
                externalPostUrn = null,
                success = false,
                httpStatus = null,
                failureCategory = if (validationIssues.any { it.contains("asset", ignoreCase = true) || it.contains("image", ignoreCase = true) }) {
                    SocialFailureCategory.ASSET_FAILED
                } else {
                    SocialFailureCategory.VALIDATION_FAILED
                },
                failureMessage = validationIssues.joinToString("; "),
                requestPayloadJson = payload,
                publishedAt = null
            )
        }

        val readiness = if (channel == SocialProviderType.INSTAGRAM) {
            resolvedConfig.instagramReadiness
        } else {
            resolvedConfig.facebookReadiness
        }

        // Credential, authentication and expiry states become AUTH_REQUIRED, and permission or
        // account states become INSUFFICIENT_SCOPE. Only READY continues.
        when (readiness) {
            MetaScopeReadiness.NO_CREDENTIALS, MetaScopeReadiness.NOT_AUTHENTICATED, MetaScopeReadiness.TOKEN_EXPIRED -> {
                return LinkedInPublishOutcome(
                    externalPostUrn = null,
                    success = false,
                    httpStatus = null,
                    failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                    failureMessage = "Meta ${channel.name} readiness is $readiness. Configure Meta App credentials and authenticate Page/Instagram access token.",
                    requestPayloadJson = payload,
                    publishedAt = null
                )
            }
            MetaScopeReadiness.INSUFFICIENT_PERMISSION, MetaScopeReadiness.PAGE_ADMIN_REQUIRED, MetaScopeReadiness.INSTAGRAM_ACCOUNT_NOT_LINKED -> {
                return LinkedInPublishOutcome(
                    externalPostUrn = null,
                    success = false,
                    httpStatus = null,
                    failureCategory = SocialFailureCategory.INSUFFICIENT_SCOPE,
                    failureMessage = "Meta ${channel.name} readiness is $readiness: ${metaConfig.customerStatusMessage}",
                    requestPayloadJson = payload,
                    publishedAt = null
                )
            }
            MetaScopeReadiness.READY -> Unit
        }

        // Readiness is derived from the same variables but does not pass the token along, so the
        // value is read again here.
        val token = accessToken()
            ?: return LinkedInPublishOutcome(
                externalPostUrn = null,
                success = false,
                httpStatus = null,
                failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "META_ACCESS_TOKEN is not present in approved runtime secret storage.",
                requestPayloadJson = payload,
                publishedAt = null
            )

        return try {
            // The preview is parsed back so the sent bodies derive from exactly what
            // requestPayloadJson reports.
            val preview = json.parseToJsonElement(payload).jsonObject
            // Both Instagram requests and the single Facebook request send these same bearer and
            // idempotency headers.
            val headers = mapOf(
                "Authorization" to "Bearer $token",
                "X-Idempotency-Key" to idempotencyKey
            )
            val response = if (channel == SocialProviderType.INSTAGRAM) {
                val step1 = preview.getValue("step_1_create_container").jsonObject
                val containerEndpoint = step1.getValue("endpoint").jsonPrimitive.content
                val containerPayload = buildJsonObject {
                    // Sends image_url, caption and alt_text from step 1, dropping only the
                    // endpoint key.
                    step1.forEach { (k, v) -> if (k != "endpoint") put(k, v) }
                }.toString()
                val (step1Status, step1Body) = transport.postJson(containerEndpoint, headers, containerPayload)
                if (step1Status !in 200..299) {
                    // A failed container step returns from the whole function, so no publish
                    // request follows.
                    return publishFailure(channel, step1Status, step1Body, token, payload)
                }
                // A 2xx container response without a usable ID stops here, since step 2 cannot be
                // sent without it.
                val containerId = providerId(step1Body)
                    ?: return missingProviderId(channel, step1Status, payload, "media container")

                // The publish endpoint is rebuilt from the resolved record rather than read from
                // the preview's step 2.
                val publishEndpoint = "$META_GRAPH_BASE_URL/${resolvedConfig.graphApiVersion}/${resolvedConfig.instagramAccountId}/media_publish"
                val publishPayload = buildJsonObject {
                    put("creation_id", containerId)
                }.toString()
                transport.postJson(publishEndpoint, headers, publishPayload)
            } else {
                val endpoint = preview.getValue("endpoint").jsonPrimitive.content
                val bodyPayload = buildJsonObject {
                    // Removing the bookkeeping keys leaves the Facebook body. For TEXT_LINK that
                    // is published, message and link; for TEXT_IMAGE it is published, caption, url
                    // and alt_text_custom.
                    preview.forEach { (k, v) -> if (k !in setOf("provider", "endpoint", "page_id", "format", "client_mutation_id")) put(k, v) }
                }.toString()
                transport.postJson(endpoint, headers, bodyPayload)
            }

            val (status, body) = response
            // A 2xx response still needs an ID. The elvis return inside the constructor argument
            // exits the function with missingProviderId instead of building a success outcome.
            if (status in 200..299) {
                LinkedInPublishOutcome(
                    externalPostUrn = providerId(body)
                        ?: return missingProviderId(channel, status, payload, "published post"),
                    success = true,
                    httpStatus = status,
                    failureCategory = null,
                    failureMessage = null,
                    requestPayloadJson = payload,
                    publishedAt = clock().toString()
                )
            } else {
                publishFailure(channel, status, body, token, payload)
            }
        } catch (exception: Exception) {
            // Any exception here, including a parse or network error after the container step, is
            // reported as PUBLICATION_UNCONFIRMED because a request may already have reached Meta.
            // The token is masked in the message.
            LinkedInPublishOutcome(
                externalPostUrn = null,
                success = false,
                httpStatus = null,
                failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                failureMessage = "Meta ${channel.name} publication outcome is unknown. Reconcile before retrying: ${sanitizeSecretOutput(exception.message ?: "unknown", token)}",
                requestPayloadJson = payload,
                publishedAt = null
            )
        }
    }

    // Reduces retrievePost to a verified or not-verified flag, reporting lifecycle UNKNOWN when
    // none was read. Instagram readback reports PUBLISHED whenever the post is found, so only a
    // Facebook post can be found yet NOT_VERIFIED.
    override fun publicationStatus(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration
    ): LinkedInPublicationStatusOutcome {
        val retrieved = retrievePost(tenantId, externalPostUrn, config)
        val status = if (retrieved.found && retrieved.lifecycleState == "PUBLISHED") {
            "PUBLISHED_VERIFIED"
        } else {
            "NOT_VERIFIED"
        }
        return LinkedInPublicationStatusOutcome(
            externalPostUrn = externalPostUrn,
            readiness = status,
            lifecycleState = retrieved.lifecycleState ?: "UNKNOWN",
            verifiedAt = retrieved.retrievedAt
        )
    }

    // Reads the post back and accepts it only when the returned ID and owner match both the
    // requested post and the bound page or Instagram account.
    override fun retrievePost(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration
    ): LinkedInRetrievedPostOutcome {
        val now = clock().toString()
        val resolvedConfig = metaFor(tenantId, config)
        
        val readiness = if (this.provider == SocialProviderType.INSTAGRAM) resolvedConfig.instagramReadiness else resolvedConfig.facebookReadiness
        // When this channel is not READY, no request is made; the outcome has found=false and both
        // failure fields null.
        if (readiness != MetaScopeReadiness.READY) {
            return LinkedInRetrievedPostOutcome(
                found = false, externalPostUrn = externalPostUrn, authorUrn = null, commentary = null, lifecycleState = null, retrievedAt = now, externalPermalink = null, failureCategory = null, failureMessage = null
            )
        }

        val token = accessToken()
            ?: return LinkedInRetrievedPostOutcome(
                false, externalPostUrn, null, null, null, now, null, SocialFailureCategory.AUTH_REQUIRED, "Meta access token is unavailable."
            )
            
        // The owner, text and permalink keys read below must match these field names for each
        // channel.
        val fields = if (this.provider == SocialProviderType.INSTAGRAM) "id,owner,caption,permalink,timestamp" else "id,from,message,permalink_url,created_time,is_published"
        return try {
            // Percent-encoding keeps characters such as '/' or '?' inside the path segment; an ID
            // like '123_456' is unchanged.
            val encodedPostId = URLEncoder.encode(externalPostUrn, StandardCharsets.UTF_8)
            val endpoint = "$META_GRAPH_BASE_URL/${resolvedConfig.graphApiVersion}/$encodedPostId?fields=$fields"
            val (status, body) = transport.get(endpoint, mapOf("Authorization" to "Bearer $token"))
            
            // socialFailureForStatus maps non-2xx statuses, and the message carries only the
            // status, not the body.
            if (status !in 200..299) {
                return LinkedInRetrievedPostOutcome(
                    false, externalPostUrn, null, null, null, now, null, socialFailureForStatus(status), "Meta readback returned HTTP $status."
                )
            }
            
            val bodyObj = json.parseToJsonElement(body).jsonObject
            val id = bodyObj["id"]?.jsonPrimitive?.content
            val owner = bodyObj[if (this.provider == SocialProviderType.INSTAGRAM) "owner" else "from"]?.jsonObject?.get("id")?.jsonPrimitive?.content
            val expectedOwner = if (this.provider == SocialProviderType.INSTAGRAM) resolvedConfig.instagramAccountId else resolvedConfig.facebookPageId
            
            // Facebook compares from.id with the page ID, and Instagram compares owner.id with the
            // account ID. A missing owner reads as null and fails the match.
            if (id != externalPostUrn || owner != expectedOwner) {
                return LinkedInRetrievedPostOutcome(
                    false, externalPostUrn, null, null, null, now, null, SocialFailureCategory.PUBLICATION_UNCONFIRMED, "Meta readback did not match the requested post and bound account."
                )
            }
            
            val commentary = bodyObj[if (this.provider == SocialProviderType.INSTAGRAM) "caption" else "message"]?.jsonPrimitive?.content
            // The Instagram field list has no published flag, so a matching Instagram object
            // always counts as PUBLISHED. Facebook reads is_published and treats anything but true
            // as UNPUBLISHED.
            val lifecycleState = if (this.provider == SocialProviderType.INSTAGRAM) "PUBLISHED" else (if (bodyObj["is_published"]?.jsonPrimitive?.content == "true") "PUBLISHED" else "UNPUBLISHED")
            val permalinkUrl = bodyObj[if (this.provider == SocialProviderType.INSTAGRAM) "permalink" else "permalink_url"]?.jsonPrimitive?.content
            
            LinkedInRetrievedPostOutcome(
                found = true,
                externalPostUrn = id,
                authorUrn = owner,
                commentary = commentary,
                lifecycleState = lifecycleState,
                retrievedAt = now,
                externalPermalink = permalinkUrl,
                failureCategory = null,
                failureMessage = null
            )
        } catch (exception: Exception) {
            // Parse errors, non-object JSON and transport exceptions all become PROVIDER_ERROR,
            // with the token masked.
            LinkedInRetrievedPostOutcome(
                found = false,
                externalPostUrn = externalPostUrn,
                authorUrn = null,
                commentary = null,
                lifecycleState = null,
                retrievedAt = now,
                externalPermalink = null,
                failureCategory = SocialFailureCategory.PROVIDER_ERROR,
                failureMessage = "Meta readback failed: ${sanitizeSecretOutput(exception.message ?: "unknown", token)}"
            )
        }
    }

    // config contributes only its DISCONNECTED health, through metaFor.
    override fun retrieveEngagementAndMetrics(
        tenantId: String,
        postId: String,
        externalPostUrn: String?,
        config: SocialProviderConfiguration
    ): LinkedInMetricsOutcome {
        val metaConfig = metaFor(tenantId, config)
        return retrieveChannelEngagementAndMetrics(tenantId, this.provider, postId, externalPostUrn, metaConfig)
    }

    // Always returns a snapshot, even on failure. Counters gathered before an error stay in it,
    // source records how far retrieval got, and capability is forced to NOT_AUTHORISED when
    // reading was not allowed. Insights are fetched only after the counters matched the bound
    // account, and only when the insights permission was granted.
    fun retrieveChannelEngagementAndMetrics(
        tenantId: String,
        channel: SocialProviderType,
        postId: String,
        externalPostUrn: String?,
        metaConfig: MetaProviderConfiguration
    ): LinkedInMetricsOutcome {
        val capturedAt = clock().toString()
        // metaConfig serves as the existing record, so the capability read below reflects its
        // permissions merged with the environment's.
        val resolvedConfig = metaConnectionStatus(tenantId, metaConfig)

        val isInstagram = channel == SocialProviderType.INSTAGRAM
        val capability = if (isInstagram) resolvedConfig.instagramAnalyticsCapability else resolvedConfig.facebookAnalyticsCapability
        
        val accessToken = accessToken()
        // A SUPPORTED analytics capability implies READY, which includes the tenant binding; a
        // token must also be present.
        val canRead = capability == SocialMetricCapabilityState.SUPPORTED && accessToken != null
        
        val metricValues = linkedMapOf<SocialCanonicalMetricName, Double>()
        // Keeps this value only on the refusal path; every path that attempts a request overwrites
        // it.
        var source = "AWAITING_META_${channel.name}_ANALYTICS_PERMISSION"
        var failureCategory: SocialFailureCategory? = null
        var failureMessage: String? = null

        // A null or blank provider post ID skips the network entirely and is reported as
        // AUTH_REQUIRED, the same as a missing permission.
        if (canRead && externalPostUrn?.isNotBlank() == true) {
            try {
                val encodedPostId = URLEncoder.encode(externalPostUrn, StandardCharsets.UTF_8)
                val baseEndpoint = "$META_GRAPH_BASE_URL/${resolvedConfig.graphApiVersion}/$encodedPostId"
                val headers = mapOf("Authorization" to "Bearer $accessToken")

                // Post-level engagement counters
                val postFields = if (isInstagram) "id,owner,like_count,comments_count" else "id,from,reactions.limit(0).summary(true),comments.limit(0).summary(true),shares"
                // The Facebook fields use limit(0) with summary(true), so only totals come back,
                // not the individual reactions or comments.
                val (postStatus, postBody) = transport.get("$baseEndpoint?fields=$postFields", headers)
                
                if (postStatus in 200..299) {
                    val payload = json.parseToJsonElement(postBody).jsonObject
                    val responseId = payload["id"]?.jsonPrimitive?.content
                    // A mismatched ID or owner throws, and the catch turns it into PROVIDER_ERROR.
                    // Both checks run before anything is written to metricValues, so no counters
                    // are kept.
                    if (responseId == externalPostUrn) {
                        val owner = payload[if (isInstagram) "owner" else "from"]?.jsonObject?.get("id")?.jsonPrimitive?.content
                        if (owner != (if (isInstagram) resolvedConfig.instagramAccountId else resolvedConfig.facebookPageId)) {
                            throw IllegalStateException("Meta metrics did not match the bound account.")
                        }
                        if (isInstagram) {
                            // Missing or non-numeric counts are skipped rather than recorded as
                            // zero.
                            payload["like_count"]?.jsonPrimitive?.doubleOrNull?.let { metricValues[SocialCanonicalMetricName.LIKES] = it }
                            payload["comments_count"]?.jsonPrimitive?.doubleOrNull?.let { metricValues[SocialCanonicalMetricName.COMMENTS] = it }
                        } else {
                            val reactionsSummary = payload["reactions"]?.jsonObject?.get("summary")?.jsonObject
                            reactionsSummary?.get("total_count")?.jsonPrimitive?.doubleOrNull?.let { metricValues[SocialCanonicalMetricName.REACTIONS] = it }
                            
                            val commentsSummary = payload["comments"]?.jsonObject?.get("summary")?.jsonObject
                            commentsSummary?.get("total_count")?.jsonPrimitive?.doubleOrNull?.let { metricValues[SocialCanonicalMetricName.COMMENTS] = it }
                            
                            val sharesData = payload["shares"]?.jsonObject
                            // Shares come from shares.count; without that object, no SHARES value
                            // is recorded.
                            sharesData?.get("count")?.jsonPrimitive?.doubleOrNull?.let { metricValues[SocialCanonicalMetricName.SHARES] = it }
                        }
                        source = "META_GRAPH_POST_METRICS_API"

                        // Facebook insights require read_insights, which neither readiness nor the
                        // analytics capability demands, so a post can have counters but no
                        // impressions.
                        val hasInsightsPerm = if (isInstagram) "instagram_manage_insights" in resolvedConfig.grantedPermissions else "read_insights" in resolvedConfig.grantedPermissions
                        if (hasInsightsPerm) {
                            val insightsMetrics = if (isInstagram) {
                                mapOf("reach" to SocialCanonicalMetricName.REACH, "saved" to SocialCanonicalMetricName.SAVES)
                            } else {
                                mapOf("post_impressions" to SocialCanonicalMetricName.IMPRESSIONS, "post_impressions_unique" to SocialCanonicalMetricName.REACH, "post_clicks" to SocialCanonicalMetricName.CLICKS)
                            }
                            val metricsStr = insightsMetrics.keys.joinToString(",")
                            // One request asks for every mapped metric over the lifetime period,
                            // with the metric names joined by commas.
                            val (insStatus, insBody) = transport.get("$baseEndpoint/insights?metric=$metricsStr&period=lifetime", headers)
                            if (insStatus in 200..299) {
                                val insData = json.parseToJsonElement(insBody).jsonObject["data"]?.jsonArray ?: emptyList()
                                insData.forEach { item ->
                                    val obj = item.jsonObject
                                    val name = obj["name"]?.jsonPrimitive?.content ?: return@forEach
                                    val canonicalName = insightsMetrics[name] ?: return@forEach
                                    // A value is taken only when values has exactly one entry
                                    // holding a finite number; two entries, a non-number, NaN or
                                    // infinity are skipped.
                                    val observed = obj["values"]?.jsonArray?.singleOrNull()?.jsonObject?.get("value")?.jsonPrimitive?.doubleOrNull
                                    if (observed != null && observed.isFinite()) {
                                        // Facebook's post_impressions_unique maps to REACH, and
                                        // names not in the mapping are ignored.
                                        metricValues[canonicalName] = observed
                                    }
                                }
                                source = "META_GRAPH_POST_AND_INSIGHTS_API"
                            } else {
                                // An insights failure keeps the counters already gathered and
                                // records the HTTP status both in source and through the failure
                                // category.
                                source = "META_GRAPH_POST_METRICS_API_INSIGHTS_HTTP_$insStatus"
                                failureCategory = socialFailureForStatus(insStatus)
                                failureMessage = "Meta ${channel.name} insights returned HTTP $insStatus; only returned post counters are available."
                            }
                        }
                    } else {
                        throw IllegalStateException("Meta metrics did not match the requested provider post ID.")
                    }
                } else {
                    source = "META_${channel.name}_METRICS_HTTP_$postStatus"
                    failureCategory = socialFailureForStatus(postStatus)
                    failureMessage = "Meta ${channel.name} metrics returned HTTP $postStatus."
                }
            } catch (exception: Exception) {
                // If insights parsing throws, counters already recorded stay in metricValues even
                // though source now reports a retrieval failure.
                source = "META_${channel.name}_METRICS_RETRIEVAL_FAILED"
                failureCategory = SocialFailureCategory.PROVIDER_ERROR
                failureMessage = "Meta metrics failed: ${sanitizeSecretOutput(exception.message ?: "unknown", accessToken ?: "")}"
            }
        } else {
            // Reached when capability is not SUPPORTED, the token is missing, or the post ID is
            // null or blank.
            failureCategory = SocialFailureCategory.AUTH_REQUIRED
            failureMessage = "Meta ${channel.name} metrics require a published provider post and an admitted token with read permission."
        }

        // A null post ID is reported as '' here, while externalPostId passes the null on.
        return LinkedInMetricsOutcome(
            externalPostUrn = externalPostUrn ?: "",
            snapshot = providerMetricSnapshot(
                tenantId = tenantId,
                postId = postId,
                externalPostId = externalPostUrn,
                provider = channel,
                values = metricValues,
                capability = if (canRead) capability else SocialMetricCapabilityState.NOT_AUTHORISED,
                source = source,
                capturedAt = capturedAt
            ),
            retrievedAt = capturedAt,
            failureCategory = failureCategory,
            failureMessage = failureMessage
        )
    }

    // Emits one record per canonical metric, in enum declaration order, so callers get a full set
    // even when nothing was observed. Example: Instagram with SUPPORTED capability and
    // {LIKES=10.0} gives LIKES 10.0, REACH SUPPORTED with a null value, and CLICKS and REACTIONS
    // UNSUPPORTED with null values.
    fun buildNormalisedMetricRecords(
        channel: SocialProviderType,
        analyticsCapability: SocialMetricCapabilityState,
        observedValues: Map<SocialCanonicalMetricName, Double>,
        observedAt: String = clock().toString(),
        window: String = "30d"
    ): List<SocialNormalisedMetricRecord> {
        // Metrics a platform does not offer are marked UNSUPPORTED whatever the capability;
        // channels not listed here mark none.
        val unsupportedByProvider = when (channel) {
            SocialProviderType.FACEBOOK -> setOf(SocialCanonicalMetricName.SAVES)
            SocialProviderType.INSTAGRAM -> setOf(SocialCanonicalMetricName.CLICKS, SocialCanonicalMetricName.REACTIONS)
            SocialProviderType.LINKEDIN -> setOf(SocialCanonicalMetricName.SAVES)
            else -> emptySet()
        }
        return SocialCanonicalMetricName.entries.map { name ->
            when {
                name in unsupportedByProvider -> SocialNormalisedMetricRecord(
                    provider = channel,
                    metric = name,
                    availability = SocialMetricCapabilityState.UNSUPPORTED,
                    value = null,
                    window = window,
                    observedAt = observedAt
                )
                else -> SocialNormalisedMetricRecord(
                    provider = channel,
                    metric = name,
                    availability = analyticsCapability,
                    value = observedValues[name].takeIf {
                        // Values are withheld unless capability is SUPPORTED, so a NOT_AUTHORISED
                        // record never shows a number even when one was supplied.
                        analyticsCapability == SocialMetricCapabilityState.SUPPORTED
                    },
                    window = window,
                    observedAt = observedAt
                )
            }
        }
    }

    // Readiness is resolved from the environment alone, with no existing record, and neither path
    // makes a provider call. deletedOrCancelled is false in both outcomes; the reason names either
    // the blocking readiness or that no deletion request was sent.
    override fun deleteOrCancelPost(
        tenantId: String,
        externalPostUrn: String,
        actorId: String,
        config: SocialProviderConfiguration
    ): LinkedInDeleteOutcome {
        val now = clock().toString()
        val resolvedConfig = metaConnectionStatus(tenantId)
        val readiness = if (this.provider == SocialProviderType.INSTAGRAM) resolvedConfig.instagramReadiness else resolvedConfig.facebookReadiness
        
        if (readiness != MetaScopeReadiness.READY) {
            return LinkedInDeleteOutcome(
                externalPostUrn = externalPostUrn,
                deletedOrCancelled = false,
                reason = "Cannot delete remote ${this.provider.name} post while Meta readiness is $readiness.",
                occurredAt = now
            )
        }
        
        return LinkedInDeleteOutcome(
            externalPostUrn = externalPostUrn,
            deletedOrCancelled = false,
            reason = "Remote ${this.provider.name} deletion is not implemented. No provider deletion request was made.",
            occurredAt = now
        )
    }

    // Re-reads status only: connectionStatus echoes a DISCONNECTED config back, otherwise status
    // comes from the environment, and refreshed is always false.
    override fun refreshCredentials(
        tenantId: String,
        actorId: String,
        config: SocialProviderConfiguration
    ): LinkedInCredentialRefreshOutcome {
        val now = clock().toString()
        val resolvedStatus = connectionStatus(tenantId, config)
        return LinkedInCredentialRefreshOutcome(
            refreshed = false,
            scopeReadiness = resolvedStatus.scopeReadiness,
            connectionHealth = resolvedStatus.connectionHealth,
            tokenExpiresAt = resolvedStatus.tokenExpiresAt,
            message = "Credential status checked only. No token refresh was performed; admit a renewed token through approved secret storage.",
            occurredAt = now
        )
    }

    // Filled positionally with every boolean argument false, and its message directs callers to
    // buildMetaExternalGatePack for the Meta checks.
    override fun buildExternalGatePack(config: SocialProviderConfiguration): LinkedInExternalGatePack {
        val now = clock().toString()
        return LinkedInExternalGatePack(
            false,
            false,
            false,
            "META_GRAPH_API",
            config.grantedScopes,
            config.scopeReadiness,
            false,
            false,
            false,
            config.organizationUrn,
            config.redirectUri,
            emptyList(),
            "Use buildMetaExternalGatePack for Meta Graph API readiness.",
            now
        )
    }

    // Credential presence is read from the environment, but readiness, identities and flags are
    // taken from the meta argument as given, so an old record yields old readiness.
    // accessTokenPresent checks only that a token exists, not the tenant binding that readiness
    // also requires.
    fun buildMetaExternalGatePack(meta: MetaProviderConfiguration): MetaExternalGatePack {
        val now = clock().toString()
        // Uses the same two-variable lookup as metaConnectionStatus, so whitespace-only values
        // count as absent.
        val appIdPresent = envProvider("META_APP_ID")?.trim()?.isNotEmpty() == true || envProvider("COLTER_META_APP_ID")?.trim()?.isNotEmpty() == true
        val appSecretPresent = envProvider("META_APP_SECRET")?.trim()?.isNotEmpty() == true || envProvider("COLTER_META_APP_SECRET")?.trim()?.isNotEmpty() == true
        val accessTokenPresent = accessToken() != null
        
        val credentialStatus = if (appIdPresent && appSecretPresent) "APP_CREDENTIALS_CONFIGURED" else "NO_CREDENTIALS_CONFIGURED"
        
        return MetaExternalGatePack(
            metaAppState = credentialStatus,
            metaAppIdPresent = appIdPresent,
            metaAppSecretPresent = appSecretPresent,
            metaAccessTokenPresent = accessTokenPresent,
            metaProducts = listOf(
                "Facebook Login for Business",
                "Pages API (Graph API v21.0)",
                "Instagram Graph API"
            ),
            metaPermissions = (REQUIRED_FACEBOOK_PERMISSIONS + REQUIRED_INSTAGRAM_PERMISSIONS + listOf("pages_show_list", "instagram_manage_insights", "instagram_manage_comments")).distinct(),
            grantedPermissions = meta.grantedPermissions,
            facebookPageId = meta.facebookPageId,
            instagramAccountId = meta.instagramAccountId,
            pageAdminState = if (meta.pageAdminVerified) "PAGE_ADMIN_VERIFIED" else "PAGE_ADMIN_REQUIRED",
            instagramLinkState = if (meta.instagramAccountLinked) "INSTAGRAM_LINKED_TO_FACEBOOK_PAGE" else "INSTAGRAM_ACCOUNT_NOT_LINKED",
            facebookReadiness = meta.facebookReadiness,
            instagramReadiness = meta.instagramReadiness,
            redirectUri = meta.redirectUri,
            liveFacebookPublishReady = meta.facebookReadiness == MetaScopeReadiness.READY,
            liveInstagramPublishReady = meta.instagramReadiness == MetaScopeReadiness.READY,
            exactOperatorAction = listOf(
                "1. Open Meta for Developers (https://developers.facebook.com/apps/) and create or select the EXAMPLECO Business App.",
                "2. Add Facebook Login for Business, Pages API, and Instagram Graph API products.",
                "3. Use an existing approved provider OAuth callback. The proposed EXAMPLECO callback ${meta.redirectUri} is not verified or wired for token exchange.",
                "4. Confirm Facebook Page Admin access on the EXAMPLECO Facebook Page and link the EXAMPLECO Instagram Business/Creator account to that Page.",
                "5. Grant permissions: pages_manage_posts, pages_read_engagement, pages_show_list, read_insights, instagram_basic, instagram_content_publish, instagram_manage_insights, instagram_manage_comments.",
                "6. Admit META_APP_ID, META_APP_SECRET, META_ACCESS_TOKEN, META_FACEBOOK_PAGE_ID, and META_INSTAGRAM_ACCOUNT_ID through approved runtime secret storage, and bind SOCIAL_CREDENTIAL_TENANT_ID to the owning tenant. Never expose plaintext secrets."
            ),
            successSignal = "facebookReadiness == READY && instagramReadiness == READY, with liveFacebookPublishReady=true and liveInstagramPublishReady=true.",
            evaluatedAt = now
        )
    }

    // Posts a reply under an existing comment after four gates, in order: founder authority,
    // comment capability, token, then non-blank inputs. The preview payload is built first so each
    // refusal can report it.
    fun publishCommentReply(
        tenantId: String,
        channel: SocialProviderType,
        externalCommentId: String,
        replyText: String,
        metaConfig: MetaProviderConfiguration,
        founderAuthorised: Boolean
    ): LinkedInPublishOutcome {
        // json.encodeToString quotes and escapes the comment ID and reply text, so quotes or
        // newlines in them keep the template valid JSON; channel.name is an enum constant and is
        // inserted as is.
        val payload = """{"provider":"${channel.name}","comment_id":${json.encodeToString(externalCommentId)},"message":${json.encodeToString(replyText)}}"""
        if (!founderAuthorised) {
            return LinkedInPublishOutcome( externalPostUrn = null, success = false,
                httpStatus = null, failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "Founder authority is required before publishing a live ${channel.name} comment reply.",
                requestPayloadJson = payload, publishedAt = null
            )
        }
        
        val commentCapability = if (channel == SocialProviderType.INSTAGRAM) metaConfig.instagramCommentCapability else metaConfig.facebookCommentCapability
        // metaConfig serves as the existing record, so its stored permissions count, while
        // credentials and the tenant binding come from the current environment.
        val resolvedConfig = metaConnectionStatus(tenantId, metaConfig)
        val resolvedCommentCapability = if (channel == SocialProviderType.INSTAGRAM) resolvedConfig.instagramCommentCapability else resolvedConfig.facebookCommentCapability
        // Comment capability must be SUPPORTED both as stored in the caller's configuration and
        // when re-resolved against the environment, including the tenant credential binding.
        if (commentCapability != SocialMetricCapabilityState.SUPPORTED || resolvedCommentCapability != SocialMetricCapabilityState.SUPPORTED) {
            return LinkedInPublishOutcome( externalPostUrn = null, success = false,
                httpStatus = null, failureCategory = SocialFailureCategory.INSUFFICIENT_SCOPE,
                failureMessage = "Live ${channel.name} comment reply requires Meta comment write permission.",
                requestPayloadJson = payload, publishedAt = null
            )
        }
        
        // The token is checked before the blank-input test, so a missing token reports
        // AUTH_REQUIRED even for an empty reply.
        val token = accessToken()
            ?: return LinkedInPublishOutcome( externalPostUrn = null, success = false,
                httpStatus = null, failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "Meta access token is unavailable.",
                requestPayloadJson = payload, publishedAt = null
            )
            
        if (externalCommentId.isBlank() || replyText.isBlank()) {
            return LinkedInPublishOutcome( externalPostUrn = null, success = false,
                httpStatus = null, failureCategory = SocialFailureCategory.VALIDATION_FAILED,
                failureMessage = "A real provider comment ID and approved reply text are required.",
                requestPayloadJson = payload, publishedAt = null
            )
        }
        
        return try {
            val encodedCommentId = URLEncoder.encode(externalCommentId, StandardCharsets.UTF_8)
            // Instagram posts to the comment's replies edge, Facebook to the comment's comments
            // edge.
            val edge = if (channel == SocialProviderType.INSTAGRAM) "replies" else "comments"
            // The version segment comes from the caller's metaConfig, not from the re-resolved
            // record.
            val endpoint = "$META_GRAPH_BASE_URL/${metaConfig.graphApiVersion}/$encodedCommentId/$edge"
            val requestPayload = buildJsonObject { put("message", replyText) }.toString()
            val (status, body) = transport.postJson(endpoint, mapOf("Authorization" to "Bearer $token"), requestPayload)
            // A 2xx response still needs a non-blank ID, and providerId prefers post_id over id.
            if (status in 200..299) {
                LinkedInPublishOutcome(
                    externalPostUrn = providerId(body) ?: return missingProviderId(channel, status, payload, "comment reply"),
                    success = true,
                    httpStatus = status,
                    failureCategory = null,
                    failureMessage = null,
                    requestPayloadJson = payload,
                    publishedAt = clock().toString()
                )
            } else publishFailure(channel, status, body, token, payload)
        } catch (exception: Exception) {
            // Exceptions here are classed NETWORK_FAILED, whereas publishChannelPost reports
            // PUBLICATION_UNCONFIRMED for an exception in its request block.
            LinkedInPublishOutcome( externalPostUrn = null, success = false,
                httpStatus = null, failureCategory = SocialFailureCategory.NETWORK_FAILED,
                failureMessage = "Meta comment reply failed: ${sanitizeSecretOutput(exception.message ?: "unknown", token)}",
                requestPayloadJson = payload, publishedAt = null
            )
        }
    }

    // The blank guard matters because replacing an empty string would insert the mask between
    // every character. Every occurrence is masked: 'bad token abc' with secret 'abc' becomes 'bad
    // token ******'.
    private fun sanitizeSecretOutput(raw: String, secret: String): String =
        if (secret.isBlank()) raw else raw.replace(secret, "******")

    // Same lookup order as the token in metaConnectionStatus, but without the tenant binding.
    // Publishing, readback, metrics and comment replies gate on readiness or capability first, and
    // those checks enforce the binding.
    private fun accessToken(): String? =
        envProvider("META_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
            ?: envProvider("COLTER_META_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }

    // Only the DISCONNECTED health of config is used: disconnected tenants get the baseline
    // record, and all others get a fresh environment resolution with no existing record.
    private fun metaFor(tenantId: String, config: SocialProviderConfiguration): MetaProviderConfiguration {
        return if (config.connectionHealth == "DISCONNECTED") {
            disconnectMeta(tenantId)
        } else {
            metaConnectionStatus(tenantId)
        }
    }

    // Composes the outgoing text: an optional hook, the body, the call to action, then hashtags,
    // with a blank line between parts. On Instagram a line holding a single dot separates the
    // hashtags instead. Each part prefers the variant's value.
    private fun buildChannelMessage(channel: SocialProviderType, post: SocialPost, variant: SocialChannelVariant?): String {
        val hook = variant?.hook ?: post.hook
        val body = variant?.body ?: post.body
        val cta = variant?.callToAction ?: post.callToAction
        val url = variant?.targetUrl ?: post.targetUrl
        val rawHashtags = variant?.hashtags ?: post.hashtags
        // A leading '#' is added only when missing: ['launch', '#ai'] becomes '#launch #ai'.
        val formattedHashtags = rawHashtags.map { if (it.startsWith("#")) it else "#$it" }
        
        val message = buildString {
            // The hook is skipped when the body already starts with its first 24 characters. Hook
            // 'Launching our new planner today' and a body beginning 'Launching our new planner'
            // share the prefix 'Launching our new planne', so the hook is not repeated. The
            // comparison uses the untrimmed body, so leading spaces in the body prevent the match.
            if (hook.isNotBlank() && !body.startsWith(hook.take(24))) {
                append(hook.trim())
                append("\n\n")
            }
            append(body.trim())
            if (cta.isNotBlank()) {
                append("\n\n")
                // Outside Instagram, a non-blank URL is joined to the call to action: 'Read more'
                // becomes 'Read more: ' followed by the URL. Without a call to action, the URL
                // never enters the message.
                append(if (channel != SocialProviderType.INSTAGRAM && url.isNotBlank()) "${cta.trim()}: ${url.trim()}" else cta.trim())
            }
            if (formattedHashtags.isNotEmpty()) {
                append(if (channel == SocialProviderType.INSTAGRAM) "\n.\n" else "\n\n")
                append(formattedHashtags.joinToString(" "))
            }
        }
        // Removes whitespace left at either end; a hook with a blank body and nothing else leaves
        // 'hook\n\n', which trims to the hook.
        return message.trim()
    }

    // Accepts any body: malformed JSON, a non-object body or a missing ID all yield null. post_id
    // wins over id when both exist. The literal 'null' is rejected because a JSON null's content
    // reads as 'null'.
    private fun providerId(body: String): String? = runCatching {
        val payload = json.parseToJsonElement(body).jsonObject
        (payload["post_id"] ?: payload["id"])?.jsonPrimitive?.content
            ?.takeIf { it.isNotBlank() && it != "null" }
    }.getOrNull()

    // Used when Meta answered 2xx without an ID, so the object may exist remotely; the status is
    // kept and the category is PROVIDER_ERROR.
    private fun missingProviderId(
        channel: SocialProviderType,
        status: Int,
        requestPayload: String,
        operation: String
    ): LinkedInPublishOutcome = LinkedInPublishOutcome(
        externalPostUrn = null,
        success = false,
        httpStatus = status,
        failureCategory = SocialFailureCategory.PROVIDER_ERROR,
        failureMessage = "Meta ${channel.name} accepted the request but returned no $operation ID. Reconcile with the provider before retrying.",
        requestPayloadJson = requestPayload,
        publishedAt = null
    )

    // Statuses of 500 and above become PUBLICATION_UNCONFIRMED because the server may have acted
    // before failing, and lower statuses go through socialFailureForStatus. The body is masked
    // before being cut to 240 characters, so a token that crosses the cut is still replaced whole.
    private fun publishFailure(
        channel: SocialProviderType,
        status: Int,
        responseBody: String,
        accessToken: String,
        requestPayload: String
    ): LinkedInPublishOutcome = LinkedInPublishOutcome(
        externalPostUrn = null,
        success = false,
        httpStatus = status,
        failureCategory = if (status >= 500) {
            SocialFailureCategory.PUBLICATION_UNCONFIRMED
        } else socialFailureForStatus(status),
        failureMessage = "Meta Graph API (${channel.name}) returned HTTP $status: ${sanitizeSecretOutput(responseBody, accessToken).take(240)}",
        requestPayloadJson = requestPayload,
        publishedAt = null
    )
}
