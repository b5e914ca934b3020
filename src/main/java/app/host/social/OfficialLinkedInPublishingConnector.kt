/*
 * Connects a tenant to LinkedIn's REST API. It works out how ready the connection is from
 * environment variables and the stored configuration, then builds post payloads, publishes, reads
 * posts back, fetches share statistics and reports setup gates. connectionStatus is the hub:
 * connect, publishPost, retrievePost, retrieveEngagementAndMetrics and refreshCredentials all call
 * it and act on the scopeReadiness it returns, so readiness is recomputed rather than taken from
 * the configuration passed in. The access token is read from the environment at each request.
 * Exception and error-body text is passed through sanitizeSecretOutput before it goes into a
 * failure message.
 */
package app.host.social

import app.host.commercial.LinkedInTransport
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Official LinkedIn REST Posts API connector.
 *
 * Targets `POST https://api.linkedin.com/rest/posts` with the REST versioning headers
 * (`LinkedIn-Version: 202610`, `X-Restli-Protocol-Version: 2.0.0`).
 *
 *  - Credentials are referenced symbolically (LINKEDIN_CLIENT_ID / LINKEDIN_CLIENT_SECRET /
 *    LINKEDIN_ACCESS_TOKEN). The access-token env var is read only when a provider request is
 *    made, and is redacted from any error text that is returned.
 *  - Degraded provider responses (validation, auth, scope, rate-limit) are surfaced as typed
 *    failure results so the operator sees the actual reason.
 */
class OfficialLinkedInPublishingConnector(
    /** Executes outbound provider requests; only invoked when the access token and readiness allow it. */
    private val transport: LinkedInTransport,
    private val envProvider: (String) -> String? = System::getenv,
    private val clock: () -> Instant = { Instant.now() },
) : SocialPublishingConnector {

    // Fixed provider tag reported to callers; the configurations built below set LINKEDIN directly
    // rather than reading this value.
    override val provider: SocialProviderType = SocialProviderType.LINKEDIN

    // Shared JSON instance, used in the shown code only to encode string values into the
    // hand-built payloads and to parse response bodies into element trees.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Fallback values used when nothing else names an organization or redirect URI.
    // DEFAULT_REDIRECT_URI joins the origin and the callback route with no separator, so the route
    // must keep its leading slash.
    companion object {
        const val DEFAULT_ORG_URN = "urn:li:organization:100000000"
        const val PRODUCTION_PORTAL_ORIGIN = "https://portal.example"
        const val SOCIAL_OAUTH_CALLBACK_ROUTE = "/api/portal/ezra/social/linkedin/oauth/callback"
        const val DEFAULT_REDIRECT_URI = "$PRODUCTION_PORTAL_ORIGIN$SOCIAL_OAUTH_CALLBACK_ROUTE"
        /**
         * Base for both the publish endpoint and the single-post readback, which appends the
         * URL-encoded URN after a slash.
         */
        const val LINKEDIN_REST_POSTS_URL = "https://api.linkedin.com/rest/posts"
    }

    // Normalises the request and lets connectionStatus recompute readiness from it plus the
    // environment. The organization URN is trimmed with a default, a blank member URN becomes
    // null, and scopes are trimmed, blanks dropped and duplicates removed. connectionStatus
    // rebuilds the whole configuration, so the returned organizationUrn comes from
    // LINKEDIN_ORGANIZATION_URN or the default. The merged scopes, member URN and refresh expiry
    // carry over from this draft, and token expiry carries over unless the environment sets one.
    override fun connect(
        tenantId: String,
        actorId: String,
        request: LinkedInConnectRequest,
    ): SocialProviderConfiguration {
        // This timestamp is stamped on the draft only; connectionStatus replaces lastVerifiedAt
        // with its own reading of the clock.
        val now = clock().toString()
        // Only OAuth metadata is kept on the configuration. The access token is resolved from
        // environment variables immediately before a request, and is never stored here.
        val org = request.organizationUrn.trim().ifEmpty { DEFAULT_ORG_URN }
        var config = SocialProviderConfiguration(
            provider = SocialProviderType.LINKEDIN,
            organizationUrn = org,
            memberActorUrn = request.memberActorUrn?.trim()?.takeIf { it.isNotEmpty() },
            grantedScopes = request.grantedScopes.map(String::trim).filter(String::isNotEmpty).distinct(),
            tokenExpiresAt = request.tokenExpiresAt,
            refreshTokenExpiresAt = request.refreshTokenExpiresAt,
            lastVerifiedAt = now,
        )
        config = connectionStatus(tenantId, config)
        return config
    }

    // Returns a fixed, fully unauthorised configuration without touching the environment or
    // transport. Its DISCONNECTED health makes connectionStatus hand this object back unchanged,
    // so publishing, readback and analytics stay blocked for as long as callers keep passing it.
    override fun disconnect(tenantId: String, actorId: String): SocialProviderConfiguration {
        return SocialProviderConfiguration(
            provider = SocialProviderType.LINKEDIN,
            organizationUrn = DEFAULT_ORG_URN,
            memberActorUrn = null,
            grantedScopes = emptyList(),
            tokenExpiresAt = null,
            refreshTokenExpiresAt = null,
            scopeReadiness = LinkedInScopeReadiness.NOT_AUTHENTICATED,
            connectionHealth = "DISCONNECTED",
            publishingCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
            analyticsCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
            commentWriteCapabilityState = SocialMetricCapabilityState.NOT_AUTHORISED,
            customerStatusMessage = "LinkedIn publishing access awaiting API approval.",
            lastVerifiedAt = clock().toString(),
        )
    }

    // Recomputes readiness from the environment on every call with nothing cached, so a changed
    // environment variable takes effect on the next call.
    override fun connectionStatus(
        tenantId: String,
        existing: SocialProviderConfiguration?,
    ): SocialProviderConfiguration {
        val now = clock().toString()
        // A disconnected configuration returns before any environment read, including the token.
        if (existing != null && existing.connectionHealth == "DISCONNECTED") return existing

        // Client id and secret only choose the health label for NOT_AUTHENTICATED; READY does not
        // require them.
        val clientIdRef = envProvider("LINKEDIN_CLIENT_ID")?.trim()?.takeIf { it.isNotEmpty() }
        val clientSecretRef = envProvider("LINKEDIN_CLIENT_SECRET")?.trim()?.takeIf { it.isNotEmpty() }
        val accessTokenRef = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        // Merges stored scopes with LINKEDIN_GRANTED_SCOPES, splitting the variable on commas and
        // spaces. For example, "w_organization_social, rw_organization_admin" splits into the two
        // names plus an empty piece that the filter drops. distinct then removes repeats across
        // both sources.
        val grantedScopes = (
            existing?.grantedScopes.orEmpty() +
                envProvider("LINKEDIN_GRANTED_SCOPES")?.split(',', ' ')?.map(String::trim)?.filter(String::isNotEmpty).orEmpty()
        ).distinct()
        // The organization comes only from the environment or the default, never from the existing
        // configuration.
        val organizationUrn = envProvider("LINKEDIN_ORGANIZATION_URN")?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_ORG_URN
        // Kept as a lowercased string so that three states stay distinct. "true" waives the
        // admin-scope check, "false" forces ORG_ADMIN_REQUIRED, and anything else, including
        // unset, falls back to requiring rw_organization_admin.
        val orgAdminVerified = envProvider("LINKEDIN_ORG_ADMIN_VERIFIED")?.trim()?.lowercase()
        // An expiry in the environment overrides the stored one.
        val expiryRef = envProvider("LINKEDIN_TOKEN_EXPIRES_AT")?.trim()?.takeIf { it.isNotEmpty() }
            ?: existing?.tokenExpiresAt
        // Credentials count as bound only when SOCIAL_CREDENTIAL_TENANT_ID matches exactly after
        // trimming. An unset variable gives null, which never equals the non-null tenant id, so
        // the tenant reads as NOT_AUTHENTICATED.
        val tenantBound = envProvider("SOCIAL_CREDENTIAL_TENANT_ID")?.trim() == tenantId

        // An unparseable expiry is treated as expired.
        val isExpired = expiryRef?.let { raw ->
            runCatching { !Instant.parse(raw).isAfter(clock()) }.getOrDefault(true)
        } ?: false

        // Scope checks are exact, case-sensitive matches against the merged list.
        val hasPublishScope = grantedScopes.contains("w_organization_social")
        val hasReadScope = grantedScopes.contains("r_organization_social")
        val hasAdminScope = grantedScopes.contains("rw_organization_admin")
        val orgAdminVerifiedFlag = orgAdminVerified == "true"

        // The branches run in priority order and the first true one wins. Example: token present,
        // tenant bound, scopes [w_organization_social] and the admin flag unset gives
        // ORG_ADMIN_REQUIRED; setting LINKEDIN_ORG_ADMIN_VERIFIED to true makes it READY. An
        // expiry equal to or before now outranks everything, and no token with no scopes reports
        // NO_SCOPES rather than NOT_AUTHENTICATED.
        val readiness: LinkedInScopeReadiness = when {
            isExpired -> LinkedInScopeReadiness.TOKEN_EXPIRED
            accessTokenRef == null && grantedScopes.isEmpty() -> LinkedInScopeReadiness.NO_SCOPES
            accessTokenRef == null -> LinkedInScopeReadiness.NOT_AUTHENTICATED
            !tenantBound -> LinkedInScopeReadiness.NOT_AUTHENTICATED
            grantedScopes.isEmpty() -> LinkedInScopeReadiness.NO_SCOPES
            !hasPublishScope -> LinkedInScopeReadiness.INSUFFICIENT_SCOPE
            orgAdminVerified == "false" -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
            !hasAdminScope && !orgAdminVerifiedFlag -> LinkedInScopeReadiness.ORG_ADMIN_REQUIRED
            else -> LinkedInScopeReadiness.READY
        }

        // Analytics readiness is computed apart from the readiness ladder. It needs the admin
        // scope but not the publish scope, so it can be SUPPORTED while publishing is not. Comment
        // writing needs full publishing readiness plus the read scope.
        val publishReady = readiness == LinkedInScopeReadiness.READY
        val analyticsReady = accessTokenRef != null && tenantBound && !isExpired && hasAdminScope
        val commentReady = publishReady && hasReadScope

        // Exhaustive over the readiness enum with no else, so adding a readiness value forces a
        // new label here. NOT_AUTHENTICATED splits on whether both client credentials are present.
        val health = when (readiness) {
            LinkedInScopeReadiness.READY -> "HEALTHY_READY"
            LinkedInScopeReadiness.TOKEN_EXPIRED -> "TOKEN_EXPIRED_REFRESH_REQUIRED"
            LinkedInScopeReadiness.INSUFFICIENT_SCOPE -> "INSUFFICIENT_LINKEDIN_SCOPE"
            LinkedInScopeReadiness.ORG_ADMIN_REQUIRED -> "ORG_ADMIN_ROLE_REQUIRED"
            LinkedInScopeReadiness.NOT_AUTHENTICATED -> if (clientIdRef != null && clientSecretRef != null) "OAUTH_READY_AWAITING_USER_CONSENT" else "NOT_AUTHENTICATED"
            LinkedInScopeReadiness.NO_SCOPES -> "AWAITING_API_APPROVAL"
        }

        // Builds a fresh configuration rather than copying the existing one. Credential references
        // are fixed symbolic strings, not secret values. Besides the merged scopes and the
        // resolved expiry, only the redirect URI, member URN and refresh-token expiry come from
        // existing.
        return SocialProviderConfiguration(
            provider = SocialProviderType.LINKEDIN,
            clientIdConfigRef = "env:LINKEDIN_CLIENT_ID",
            clientSecretVaultRef = "keychain:colter-linkedin-client-secret",
            accessTokenVaultRef = "keychain:colter-linkedin-access-token",
            refreshTokenVaultRef = "keychain:colter-linkedin-refresh-token",
            redirectUri = existing?.redirectUri ?: DEFAULT_REDIRECT_URI,
            organizationUrn = organizationUrn,
            memberActorUrn = existing?.memberActorUrn,
            grantedScopes = grantedScopes,
            requiredPublishingScopes = listOf("w_organization_social"),
            requiredReadingScopes = listOf("r_organization_social"),
            requiredAdminScopes = listOf("rw_organization_admin"),
            tokenExpiresAt = expiryRef,
            refreshTokenExpiresAt = existing?.refreshTokenExpiresAt,
            scopeReadiness = readiness,
            connectionHealth = health,
            publishingCapabilityState = if (publishReady) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED,
            analyticsCapabilityState = if (analyticsReady) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED,
            commentWriteCapabilityState = if (commentReady) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED,
            customerStatusMessage = if (publishReady) {
                "LinkedIn Company Page ($organizationUrn) connected and authorised for governed publishing."
            } else {
                "LinkedIn publishing access awaiting API approval."
            },
            lastVerifiedAt = now,
        )
    }

    // Reports a fixed organization name and page URL. Only organizationUrn and the active flag
    // depend on the configuration, and active is true only for READY.
    override fun organisationIdentity(
        tenantId: String,
        config: SocialProviderConfiguration,
    ): LinkedInOrganisationIdentity = LinkedInOrganisationIdentity(
        organizationUrn = config.organizationUrn,
        organizationName = "NORTHWIND",
        companyPageUrl = "https://www.linkedin.com/company/100000000/",
        active = config.scopeReadiness == LinkedInScopeReadiness.READY,
    )

    /**
     * Builds the JSON body for `POST https://api.linkedin.com/rest/posts`.
     * The `LinkedIn-Version`, `X-Restli-Protocol-Version`, and `X-Idempotency-Key` headers
     * are added at request-time in [publishPost].
     */
    override fun buildRestPostPayload(
        post: SocialPost,
        organizationUrn: String,
        assets: List<SocialAsset>,
    ): String {
        // Hashtags get a leading # when it is missing and are joined by spaces after a blank line;
        // for example ["ai", "#ops"] becomes a tail of "#ai #ops". An empty list adds nothing.
        val hashtags = if (post.hashtags.isEmpty()) "" else "\n\n${post.hashtags.joinToString(" ") { if (it.startsWith("#")) it else "#$it" }}"
        // The hook is prepended unless the body already starts with it; the CTA line and the
        // hashtag tail are appended after the body.
        val composite = buildString {
            // Compares the hook's first 24 characters with the start of the untrimmed body, so a
            // longer hook still counts as present when the body begins with its opening.
            if (post.hook.isNotBlank() && !post.body.startsWith(post.hook.take(24))) {
                append(post.hook.trim())
                append('\n')
                append('\n')
            }
            append(post.body.trim())
            // The call-to-action line needs both a label and a URL and is written as "label: url".
            if (post.callToAction.isNotBlank() && post.targetUrl.isNotBlank()) {
                append('\n')
                append('\n')
                append("${post.callToAction.trim()}: ${post.targetUrl.trim()}")
            }
            append(hashtags)
        }.trim()
        // Only the first supplied asset whose id appears in post.assetIds is attached. The order
        // of the assets list decides which one, and further matches are ignored.
        val attachedAssets = assets.filter { it.assetId in post.assetIds }.firstOrNull()
        // Each content block starts with a comma so it can be appended straight after the last
        // fixed field. Every string value goes through the JSON encoder so quotes and control
        // characters are escaped. An image format with no matching asset, or a link post with a
        // blank URL, falls back to a text-only body.
        val contentBlock = when (post.format) {
            SocialPostFormat.IMAGE_CAPTION, SocialPostFormat.TEXT_IMAGE -> attachedAssets?.let { asset ->
                """
                ,
                "content": {
                  "media": {
                    "id": ${json.encodeToString(String.serializer(), asset.storageRef)},
                    "title": ${json.encodeToString(String.serializer(), asset.title)},
                    "altText": ${json.encodeToString(String.serializer(), asset.altText)}
                  }
                }
                """.trimIndent()
            } ?: ""
            // The article description uses the hook, or the title when the hook is blank.
            SocialPostFormat.TEXT_LINK -> post.targetUrl.takeIf { it.isNotBlank() }?.let { url ->
                """
                ,
                "content": {
                  "article": {
                    "source": ${json.encodeToString(String.serializer(), url)},
                    "title": ${json.encodeToString(String.serializer(), post.title)},
                    "description": ${json.encodeToString(String.serializer(), post.hook.ifBlank { post.title })}
                  }
                }
                """.trimIndent()
            } ?: ""
            SocialPostFormat.TEXT -> ""
        }
        // Fixed envelope: the author is the organization URN, visibility is public and the post
        // goes straight to PUBLISHED. Only the author, commentary and optional content block vary.
        return """
            {
              "author": ${json.encodeToString(String.serializer(), organizationUrn)},
              "commentary": ${json.encodeToString(String.serializer(), composite)},
              "visibility": "PUBLIC",
              "distribution": {
                "feedDistribution": "MAIN_FEED",
                "targetEntities": [],
                "thirdPartyDistributionChannels": []
              },
              "lifecycleState": "PUBLISHED",
              "isReshareDisabledByAuthor": false$contentBlock
            }
        """.trimIndent()
    }

    // Refreshes readiness and builds the payload before the tenant and authority checks, so every
    // failure outcome still carries the payload for inspection. Only READY reaches the transport.
    // The other readiness values map to AUTH_REQUIRED or INSUFFICIENT_SCOPE without any request.
    override fun publishPost(
        tenantId: String,
        post: SocialPost,
        config: SocialProviderConfiguration,
        assets: List<SocialAsset>,
        idempotencyKey: String,
        founderAuthorised: Boolean,
    ): LinkedInPublishOutcome {
        // Readiness is recomputed from the environment; the scopeReadiness on the passed config is
        // not used.
        val refreshed = connectionStatus(tenantId, config)
        val restRequest = buildRestPostPayload(post, refreshed.organizationUrn, assets)
        // A post from another tenant throws IllegalArgumentException instead of returning an
        // outcome.
        require(post.tenantId == tenantId) { "Post does not belong to the requested tenant." }

        // Without explicit authority the call returns AUTH_REQUIRED even when the connection is
        // READY.
        if (!founderAuthorised) {
            return LinkedInPublishOutcome(
                success = false,
                failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "Explicit founder or governed publish authority is required before live LinkedIn publication.",
                requestPayloadJson = restRequest,
            )
        }

        return when (refreshed.scopeReadiness) {
            LinkedInScopeReadiness.READY -> {
                // The token is read again here. If it was unset between this read and the status
                // check, the guard returns AUTH_REQUIRED.
                val accessToken = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return LinkedInPublishOutcome(
                        success = false,
                        failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                        failureMessage = "LINKEDIN_ACCESS_TOKEN is not present in approved runtime secret storage.",
                        requestPayloadJson = restRequest,
                    )
                // An exception from the transport leaves it unknown whether the request reached
                // the provider. It is therefore reported as PUBLICATION_UNCONFIRMED, with the
                // token and any bearer value scrubbed from the message.
                val response = try {
                    transport.postJsonResponse(
                        url = LINKEDIN_REST_POSTS_URL,
                        headers = mapOf(
                            "Authorization" to "Bearer $accessToken",
                            "LinkedIn-Version" to "202610",
                            "X-Restli-Protocol-Version" to "2.0.0",
                            "X-Idempotency-Key" to idempotencyKey,
                        ),
                        body = restRequest,
                    )
                } catch (e: Exception) {
                    return LinkedInPublishOutcome(
                        success = false,
                        failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                        failureMessage = "LinkedIn publication outcome is unknown. Reconcile before retrying: ${sanitizeSecretOutput(e.message ?: "unknown", accessToken)}",
                        requestPayloadJson = restRequest,
                    )
                }
                val status = response.status
                val body = response.body
                // Error statuses map in order: 401, 403 and 429 are checked before the 4xx range.
                // So 404 becomes VALIDATION_FAILED, while 500 or a 3xx status becomes
                // PUBLICATION_UNCONFIRMED. The body is scrubbed before it is cut to 240
                // characters.
                if (status !in 200..299) {
                    val category = when (status) {
                        401 -> SocialFailureCategory.AUTH_REQUIRED
                        403 -> SocialFailureCategory.INSUFFICIENT_SCOPE
                        429 -> SocialFailureCategory.RATE_LIMITED
                        in 400..499 -> SocialFailureCategory.VALIDATION_FAILED
                        else -> SocialFailureCategory.PUBLICATION_UNCONFIRMED
                    }
                    return LinkedInPublishOutcome(
                        success = false,
                        httpStatus = status,
                        failureCategory = category,
                        failureMessage = "LinkedIn REST API returned HTTP $status: ${sanitizeSecretOutput(body, accessToken).take(240)}",
                        requestPayloadJson = restRequest,
                    )
                }
                // Prefer the x-restli-id header; fall back to the "id" field of the response body.
                val restliId = response.headers.entries.firstOrNull { it.key.equals("x-restli-id", ignoreCase = true) }?.value
                    ?.takeIf { it.isNotBlank() }
                // A JSON null id yields the text "null", which is rejected along with blank
                // values, and an unparseable body becomes null through runCatching. A 2xx response
                // with no usable id is reported as unconfirmed, since the post may exist with no
                // known identifier.
                val externalUrn = restliId
                    ?: runCatching { json.parseToJsonElement(body).jsonObject["id"]?.jsonPrimitive?.content }.getOrNull()
                        ?.takeIf { it.isNotBlank() && it != "null" }
                    ?: return LinkedInPublishOutcome(
                        success = false,
                        httpStatus = status,
                        failureCategory = SocialFailureCategory.PUBLICATION_UNCONFIRMED,
                        failureMessage = "LinkedIn accepted the request without a provider post ID. Reconcile with LinkedIn before retrying.",
                        requestPayloadJson = restRequest,
                    )
                val now = clock().toString()
                // The permalink embeds the URN unencoded after the feed update path.
                LinkedInPublishOutcome(
                    success = true,
                    externalPostUrn = externalUrn,
                    externalPermalink = "https://www.linkedin.com/feed/update/$externalUrn/",
                    httpStatus = status,
                    requestPayloadJson = restRequest,
                    publishedAt = now,
                )
            }
            // Authentication problems and scope problems get different categories, so the caller
            // can tell a needed token refresh from a needed permission grant.
            LinkedInScopeReadiness.TOKEN_EXPIRED,
            LinkedInScopeReadiness.NOT_AUTHENTICATED -> LinkedInPublishOutcome(
                success = false,
                failureCategory = SocialFailureCategory.AUTH_REQUIRED,
                failureMessage = "LinkedIn authentication state is ${refreshed.scopeReadiness}. Complete OAuth 2.0 token refresh before publishing.",
                requestPayloadJson = restRequest,
            )
            LinkedInScopeReadiness.INSUFFICIENT_SCOPE,
            LinkedInScopeReadiness.ORG_ADMIN_REQUIRED,
            LinkedInScopeReadiness.NO_SCOPES -> LinkedInPublishOutcome(
                success = false,
                failureCategory = SocialFailureCategory.INSUFFICIENT_SCOPE,
                failureMessage = "LinkedIn scope readiness is ${refreshed.scopeReadiness} (requires w_organization_social and rw_organization_admin on ${refreshed.organizationUrn}).",
                requestPayloadJson = restRequest,
            )
        }
    }

    // Verification rests entirely on retrievePost. PUBLISHED_VERIFIED requires a matching readback
    // whose lifecycleState is exactly PUBLISHED, and a missing lifecycle reads as UNKNOWN.
    override fun publicationStatus(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration,
    ): LinkedInPublicationStatusOutcome {
        val retrieved = retrievePost(tenantId, externalPostUrn, config)
        val readiness = if (retrieved.found && retrieved.lifecycleState == "PUBLISHED") "PUBLISHED_VERIFIED" else "NOT_VERIFIED"
        return LinkedInPublicationStatusOutcome(
            externalPostUrn = externalPostUrn,
            readiness = readiness,
            lifecycleState = retrieved.lifecycleState ?: "UNKNOWN",
            verifiedAt = retrieved.retrievedAt,
        )
    }

    // Reads one post back only when a token exists and readiness is READY. Otherwise it returns
    // found=false with no request and no failure category.
    override fun retrievePost(
        tenantId: String,
        externalPostUrn: String,
        config: SocialProviderConfiguration,
    ): LinkedInRetrievedPostOutcome {
        val now = clock().toString()
        val accessToken = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        val refreshed = connectionStatus(tenantId, config)
        return if (accessToken != null && refreshed.scopeReadiness == LinkedInScopeReadiness.READY) {
            // The URN is form-encoded into a single path segment, so "urn:li:share:1" becomes
            // "urn%3Ali%3Ashare%3A1".
            val encodedPostUrn = URLEncoder.encode(externalPostUrn, StandardCharsets.UTF_8)
            // A transport exception becomes a 503 with an empty body, so it lands in the same
            // found=false branch as a real error status.
            val response = runCatching {
                transport.get(
                    url = "$LINKEDIN_REST_POSTS_URL/$encodedPostUrn",
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken",
                        "LinkedIn-Version" to "202610",
                        "X-Restli-Protocol-Version" to "2.0.0",
                    ),
                )
            }.getOrElse { 503 to "" }
            val status = response.first
            if (status !in 200..299) {
                LinkedInRetrievedPostOutcome(
                    found = false,
                    externalPostUrn = externalPostUrn,
                    retrievedAt = now,
                )
            } else {
                // A body that fails to parse leaves document null. returnedId is then null, and
                // the comparison below reports a mismatch.
                val document = runCatching { json.parseToJsonElement(response.second).jsonObject }.getOrNull()
                val returnedId = document?.get("id")?.jsonPrimitive?.content
                // The readback counts only when both the id and the author match exactly. The
                // author must equal the organization URN from the refreshed status, not the one on
                // the passed config.
                if (returnedId != externalPostUrn || document?.get("author")?.jsonPrimitive?.content != refreshed.organizationUrn) {
                    LinkedInRetrievedPostOutcome(
                        found = false,
                        externalPostUrn = externalPostUrn,
                        authorUrn = null,
                        commentary = null,
                        lifecycleState = null,
                        retrievedAt = now,
                        failureCategory = SocialFailureCategory.PROVIDER_ERROR,
                        failureMessage = "LinkedIn readback did not match the requested post and bound organization.",
                    )
                } else {
                    // A matching post can still carry null commentary or lifecycle values when
                    // those fields are absent from the response.
                    LinkedInRetrievedPostOutcome(
                        found = true,
                        externalPostUrn = externalPostUrn,
                        authorUrn = document?.get("author")?.jsonPrimitive?.content,
                        commentary = document?.get("commentary")?.jsonPrimitive?.content,
                        lifecycleState = document?.get("lifecycleState")?.jsonPrimitive?.content,
                        retrievedAt = now,
                    )
                }
            }
        } else {
            LinkedInRetrievedPostOutcome(
                found = false,
                externalPostUrn = externalPostUrn,
                retrievedAt = now,
            )
        }
    }

    // Collects provider statistics into a metric map, then returns a snapshot built by
    // providerMetricSnapshot whether or not the fetch succeeded. sourceState and the failure
    // fields record which path was taken.
    override fun retrieveEngagementAndMetrics(
        tenantId: String,
        postId: String,
        externalPostUrn: String?,
        config: SocialProviderConfiguration,
    ): LinkedInMetricsOutcome {
        val now = clock().toString()
        val refreshed = connectionStatus(tenantId, config)
        // Maps canonical metric names to values; it stays empty on every failure path.
        val reachableBoolean = mutableMapOf<SocialCanonicalMetricName, Double>()
        // This starting label survives only on the path that sets AUTH_REQUIRED, and also when a
        // successful-looking fetch is never attempted.
        var sourceState = "NOT_AUTHORISED_AWAITING_RW_ORGANIZATION_ADMIN"
        var failureCategory: SocialFailureCategory? = null
        var failureMessage: String? = null

        val accessToken = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        // Reading requires READY plus the admin scope. READY alone does not guarantee that scope,
        // because the org-admin flag can stand in for it.
        val canRead = accessToken != null &&
            refreshed.scopeReadiness == LinkedInScopeReadiness.READY &&
            refreshed.grantedScopes.contains("rw_organization_admin")

        if (canRead && !externalPostUrn.isNullOrBlank()) {
            // Official LinkedIn endpoint:
            // GET /rest/organizationalEntityShareStatistics
            //   ?q=organizationalEntity
            //   &organizationalEntity={orgUrn}
            //   &shares=List({shareUrn})          // UGC posts: &ugcPosts=List({urn})
            val encodedSharesFilter = if (externalPostUrn.startsWith("urn:li:ugcPost:")) "ugcPosts" else "shares"
            // URNs starting with urn:li:ugcPost: are queried under the ugcPosts parameter and all
            // others under shares. Both URNs are form-encoded, but the List(...) wrapper stays
            // literal.
            val encodedSharesList = URLEncoder.encode(externalPostUrn, StandardCharsets.UTF_8)
            val encodedOrgUrn = URLEncoder.encode(refreshed.organizationUrn, StandardCharsets.UTF_8)
            try {
                val (status, body) = transport.get(
                    url = "https://api.linkedin.com/rest/organizationalEntityShareStatistics?q=organizationalEntity&organizationalEntity=$encodedOrgUrn&$encodedSharesFilter=List($encodedSharesList)",
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken",
                        "LinkedIn-Version" to "202610",
                        "X-Restli-Protocol-Version" to "2.0.0",
                    ),
                )
                // An error status leaves the metric map empty; the category comes from
                // socialFailureForStatus.
                if (status !in 200..299) {
                    sourceState = "LINKEDIN_ANALYTICS_HTTP_$status"
                    failureCategory = socialFailureForStatus(status)
                    failureMessage = "LinkedIn analytics returned HTTP $status."
                } else {
                    // Parsing runs inside the try, so a malformed body or a non-object element
                    // ends in the catch as PROVIDER_ERROR.
                    val document = json.parseToJsonElement(body).jsonObject
                    // Only an element whose organization and post URN both match is used. The
                    // share field is read first, and ugcPost only when share is absent.
                    val element = (document["elements"]?.jsonArray ?: emptyList())
                        .map(JsonElement::jsonObject)
                        .firstOrNull {
                            it["organizationalEntity"]?.jsonPrimitive?.contentOrNull == refreshed.organizationUrn &&
                                (it["share"] ?: it["ugcPost"])?.jsonPrimitive?.contentOrNull == externalPostUrn
                        }
                    val observed = element?.get("totalShareStatistics")?.jsonObject
                    if (observed == null) {
                        sourceState = "LINKEDIN_ANALYTICS_NO_MATCHING_POST"
                        failureCategory = SocialFailureCategory.PROVIDER_ERROR
                        failureMessage = "LinkedIn returned no statistics for the bound organization and requested post."
                    } else {
                        // Each count is copied only if it is present, numeric and finite; absent
                        // fields are skipped rather than stored as zero.
                        listOf(
                            "impressionCount" to SocialCanonicalMetricName.IMPRESSIONS,
                            "uniqueImpressionsCount" to SocialCanonicalMetricName.REACH,
                            "clickCount" to SocialCanonicalMetricName.CLICKS,
                            "likeCount" to SocialCanonicalMetricName.LIKES,
                            "commentCount" to SocialCanonicalMetricName.COMMENTS,
                            "shareCount" to SocialCanonicalMetricName.SHARES,
                        ).forEach { (field, metric) ->
                            observed[field]?.jsonPrimitive?.doubleOrNull?.takeIf(Double::isFinite)?.let {
                                reachableBoolean[metric] = it
                            }
                        }
                        // Engagement is read as a fraction and scaled to a percentage, so 0.034
                        // becomes 3.4.
                        observed["engagement"]?.jsonPrimitive?.doubleOrNull?.takeIf(Double::isFinite)?.let {
                            reachableBoolean[SocialCanonicalMetricName.ENGAGEMENT_RATE] = it * 100.0
                        }
                        sourceState = "LINKEDIN_ORGANIZATION_SHARE_STATISTICS_API"
                    }
                }
            } catch (ex: Exception) {
                // Covers transport and parsing errors alike; the message is scrubbed of the token
                // and bearer values.
                sourceState = "LINKEDIN_ANALYTICS_RETRIEVAL_FAILED"
                failureCategory = SocialFailureCategory.PROVIDER_ERROR
                failureMessage = "LinkedIn analytics failed: ${sanitizeSecretOutput(ex.message ?: "unknown", accessToken)}"
            }
        } else {
            // Reached both when reading is not allowed and when no post URN is given; either way
            // the category is AUTH_REQUIRED.
            failureCategory = SocialFailureCategory.AUTH_REQUIRED
            failureMessage = "LinkedIn analytics requires a published post, a valid organization token and rw_organization_admin."
        }

        // Capability reflects only whether reading was allowed, so it is SUPPORTED even if the
        // fetch then failed. A missing post URN is reported as empty text.
        return LinkedInMetricsOutcome(
            externalPostUrn = externalPostUrn.orEmpty(),
            snapshot = providerMetricSnapshot(
                tenantId = tenantId,
                postId = postId,
                externalPostId = externalPostUrn,
                provider = SocialProviderType.LINKEDIN,
                values = reachableBoolean,
                capability = if (canRead) SocialMetricCapabilityState.SUPPORTED else SocialMetricCapabilityState.NOT_AUTHORISED,
                source = sourceState,
                capturedAt = now,
            ),
            retrievedAt = now,
            failureCategory = failureCategory,
            failureMessage = failureMessage,
        )
    }

    // Always returns deletedOrCancelled=false with the current time and never calls the transport.
    override fun deleteOrCancelPost(
        tenantId: String,
        externalPostUrn: String,
        actorId: String,
        config: SocialProviderConfiguration,
    ): LinkedInDeleteOutcome {
        // No provider deletion or cancellation request is sent; the outcome always reports
        // that nothing was deleted remotely.
        return LinkedInDeleteOutcome(
            externalPostUrn = externalPostUrn,
            deletedOrCancelled = false,
            reason = "Remote LinkedIn deletion is not implemented. No provider deletion request was made.",
            occurredAt = clock().toString(),
        )
    }

    // Rechecks status and reports it with refreshed=false. No token exchange happens, so a renewed
    // token must arrive through the environment before the next status check.
    override fun refreshCredentials(
        tenantId: String,
        actorId: String,
        config: SocialProviderConfiguration,
    ): LinkedInCredentialRefreshOutcome {
        val now = clock().toString()
        val refreshed = connectionStatus(tenantId, config)
        return LinkedInCredentialRefreshOutcome(
            refreshed = false,
            scopeReadiness = refreshed.scopeReadiness,
            connectionHealth = refreshed.connectionHealth,
            tokenExpiresAt = refreshed.tokenExpiresAt,
            message = "Credential status checked only. No token refresh was performed; admit a renewed token through approved secret storage.",
            occurredAt = now,
        )
    }

    // Summarises setup state from the given configuration without calling connectionStatus. Scope
    // readiness and scopes are therefore as recorded on the configuration, while the three
    // presence flags read the environment now.
    override fun buildExternalGatePack(config: SocialProviderConfiguration): LinkedInExternalGatePack {
        val clientIdPresent = envProvider("LINKEDIN_CLIENT_ID")?.trim()?.isNotEmpty() == true
        val clientSecretPresent = envProvider("LINKEDIN_CLIENT_SECRET")?.trim()?.isNotEmpty() == true
        val accessTokenPresent = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.isNotEmpty() == true
        val grantedScopes = config.grantedScopes
        val requiredScopes = listOf("w_organization_social", "r_organization_social", "rw_organization_admin")
        val allScopesPresent = requiredScopes.all { it in grantedScopes }
        // The OAuth callback is not wired for token exchange, so the flow is never reported ready.
        val oauthFlowReady = false
        val orgAccessReady = config.scopeReadiness == LinkedInScopeReadiness.READY
        // Live readiness also requires r_organization_social, which READY does not, so a READY
        // configuration without the read scope reports false here.
        val liveReady = accessTokenPresent && allScopesPresent && orgAccessReady
        val appProductsStatus = "PROVIDER_APP_PRODUCT_APPROVAL_NOT_VERIFIED"
        return LinkedInExternalGatePack(
            linkedInClientIdPresent = clientIdPresent,
            linkedInClientSecretPresent = clientSecretPresent,
            linkedInAccessTokenPresent = accessTokenPresent,
            linkedInAppProductsEnabled = appProductsStatus,
            linkedInScopesAvailable = grantedScopes,
            linkedInScopeReadiness = config.scopeReadiness,
            linkedInOAuthFlowReady = oauthFlowReady,
            linkedInOrgAccessReady = orgAccessReady,
            liveLinkedInPublishReady = liveReady,
            organizationUrn = config.organizationUrn,
            verifiedRedirectUri = config.redirectUri,
            exactPortalStepsForFounder = listOf(
                "1. Open LinkedIn Developer Portal (https://www.linkedin.com/developers/apps) and select the NORTHWIND application Verified on Company Page ${config.organizationUrn}.",
                "2. Under the Products tab, request and enable 'Share on LinkedIn' and 'Advertising API / Community Management API' so the OAuth scopes w_organization_social, r_organization_social, and rw_organization_admin are granted.",
                "3. Use the existing approved provider OAuth callback. The proposed Northwind callback ${config.redirectUri} is not verified or wired for token exchange; do not register it as a working integration.",
                "4. Authenticate as a Super Admin of LinkedIn Company Page ${config.organizationUrn} to mint an OAuth 2.0 access token with w_organization_social, r_organization_social, and rw_organization_admin.",
                "5. Admit LINKEDIN_ACCESS_TOKEN and LINKEDIN_GRANTED_SCOPES through approved runtime secret storage, bind SOCIAL_CREDENTIAL_TENANT_ID to the owning tenant, and verify provider readback. READY configuration is not live proof.",
            ),
            successSignal = "LinkedInScopeReadiness == READY and GET /api/account/tenants/{id}/executives/ezra/workspace reports liveLinkedInPublishReady=true with zero secret values exposed.",
            evaluatedAt = clock().toString(),
        )
    }

    // Removes the exact secret first, then any "Bearer" followed by token-like characters, so a
    // bearer value that differs from the secret is still masked; "Bearer abc.def" becomes "Bearer
    // [REDACTED]". A null or blank secret skips only the first step.
    private fun sanitizeSecretOutput(
        message: String,
        secret: String?,
    ): String {
        val withoutSecret = if (secret.isNullOrBlank()) message else message.replace(secret, "[REDACTED]")
        return withoutSecret.replace(Regex("Bearer\\s+[A-Za-z0-9._\\-]+"), "Bearer [REDACTED]")
    }
}
