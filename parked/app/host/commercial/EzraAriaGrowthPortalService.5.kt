package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val linkedInTransport: LinkedInTransport,
    private val envProvider: (String) -> String?,
    private val clock: () -> Instant,
    private val json: Json,
    private val socialPlatformService: EzraSocialPlatformService,
) {

    /** Explicit founder-directed controlled live publication of one approved post. */
    @Synchronized
    fun publishEzraPostToLinkedIn(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: app.host.commercial.EzraPublishPostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // A scheduler tick or a dry run returns before any post lookup or guard, so postId is
        // ignored for a tick.
        if (request.runSchedulerTick) {
            socialPlatformService.runDueSchedulerTick(
                tenantId = tenantId,
                actorAccountId = actorAccountId,
                founderLivePublishAuthorised = request.founderLivePublishAuthorised,
            )
            return ezraWorkspace(tenantId, cpInput)
        }
        if (request.dryRun) {
            socialPlatformService.executePublishDryRun(tenantId, actorAccountId, postId, request.provider)
            return ezraWorkspace(tenantId, cpInput)
        }

        val current = ezraWorkspace(tenantId, cpInput)
        // Posts known to the social platform service take precedence. Only a postId it does not
        // hold falls through to the legacy LinkedIn-only path below.
        val socialPost = current.socialPlatform?.posts?.firstOrNull { it.postId == postId }
        val ws = current.posts.firstOrNull { it.postId == postId }
        if (socialPost != null) {
            socialPlatformService.publishPost(
                tenantId = tenantId,
                actorAccountId = actorAccountId,
                postId = postId,
                founderLivePublishAuthorised = request.founderLivePublishAuthorised,
                provider = request.provider,
            )
            return ezraWorkspace(tenantId, cpInput)
        }
        if (ws == null) throw IllegalArgumentException("Post $postId not found")
        if (request.provider != app.host.social.SocialProviderType.LINKEDIN) {
            throw IllegalArgumentException("Legacy LinkedIn posts do not have a ${request.provider} channel variant.")
        }
        // A post that has both publishedAt and a non-blank URN is returned unchanged with no call,
        // so repeating a successful publish does nothing.
        if (ws.publishedAt != null && !ws.linkedInPostUrn.isNullOrBlank()) return current
        if (ws.status == "PUBLICATION_UNCONFIRMED") {
            throw IllegalStateException("Publication outcome is unknown. Reconcile with LinkedIn before retrying post $postId.")
        }

        // Structural guards before live attempt
        if (!ws.qualityAudit.passed) {
            throw IllegalStateException(
                "Cannot publish post $postId: failed EZRA quality audit (${ws.qualityAudit.blockingIssues.joinToString("; ")})"
            )
        }
        if (!ws.founderApproved) {
            throw IllegalStateException("Cannot publish post $postId: explicit founder approval is required before publication.")
        }

        // Verify live LinkedIn transport conditions
        if (!request.founderLivePublishAuthorised) {
            throw IllegalStateException("Live LinkedIn publication requires explicit founderLivePublishAuthorised=true confirmation.")
        }
        // Automation is forced on for this explicit founder-directed call, whatever the stored
        // integration flag says.
        val liConfig = resolveLinkedInIntegrationState(
            current.linkedInIntegration.copy(publicationAutomationEnabled = true)
        )
        // The credential read from the environment is shared by the process, so it must be bound
        // to exactly this tenant, compared after trimming.
        if (envProvider("SOCIAL_CREDENTIAL_TENANT_ID")?.trim() != tenantId) {
            throw IllegalStateException("The LinkedIn runtime credential is not bound to this tenant.")
        }
        // Scopes may be separated by commas or spaces. Empty fragments from mixed separators are
        // harmless for this membership check.
        val scopes = envProvider("LINKEDIN_GRANTED_SCOPES")?.split(',', ' ')
        if (scopes == null || "w_organization_social" !in scopes) {
            throw IllegalStateException("Company publishing requires the admitted w_organization_social scope.")
        }
        val token = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        if (token != null) {
            // The call to action and target URL follow the body after a blank line, and trim drops
            // surrounding whitespace. For example, body "Hi", CTA "Read", URL "u" gives
            // "Hi\n\nRead: u".
            val commentary = buildString {
                appendLine(ws.body)
                appendLine()
                append("${ws.callToAction}: ${ws.targetUrl}")
            }.trim()
            // The author and commentary are JSON-encoded strings, so quotes or newlines in the
            // post body cannot break the payload.
            val payloadJson = """
            {
              "author": ${json.encodeToString(kotlinx.serialization.serializer<String>(), liConfig.organizationUrn)},
              "commentary": ${json.encodeToString(kotlinx.serialization.serializer<String>(), commentary)},
              "visibility": "PUBLIC",
              "distribution": {
                "feedDistribution": "MAIN_FEED",
                "targetEntities": [],
                "thirdPartyDistributionChannels": []
              },
              "lifecycleState": "PUBLISHED",
              "isReshareDisabledByAuthor": false
            }
        """.trimIndent()
            // Mark the post as unconfirmed before the remote call.
            val beforePublish = current.copy(
                posts = current.posts.map {
                    if (it.postId == postId) {
                        it.copy(status = "PUBLICATION_UNCONFIRMED")
                    } else it
                },
            )
            saveDecisionState(
                tenantId = tenantId,
                executiveInstanceId = "ezra-brand-portal-state",
                decisionIdPrefix = "ezra-ws",
                state = beforePublish,
            )
            recordCommercialAudit(tenantId, "EZRA_POST_PUBLICATION_UNCONFIRMED", "SOCIAL_POST", postId, actorAccountId)
            val response = linkedInTransport.postJsonResponse(
                endpoint = liConfig.apiEndpoint,
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "LinkedIn-Version" to "202610",
                    "X-Restli-Protocol-Version" to "2.0.0",
                ),
                json = payloadJson,
            )
            if (response.status !in 200..299) {
                // Only a 4xx response restores the prior state, since the provider refused the
                // request and no post exists. A 5xx or other status keeps PUBLICATION_UNCONFIRMED
                // because the outcome is unknown and must be reconciled.
                if (response.status in 400..499) {
                    saveDecisionState(
                        tenantId = tenantId,
                        executiveInstanceId = "ezra-brand-portal-state",
                        decisionIdPrefix = "ezra-ws",
                        state = current,
                    )
                }
                throw IllegalStateException(
                    "LinkedIn API rejected publication with HTTP ${response.status}. Provider error details withheld for credential safety."
                )
            }
            // The post ID comes from the x-restli-id header, matched case-insensitively, and falls
            // back to the "id" field of the JSON body. A body that fails to parse, or an id that
            // is blank or the text "null", counts as missing, and the post then stays
            // PUBLICATION_UNCONFIRMED.
            val urn = response.headers.entries
            .firstOrNull { it.key.equals("x-restli-id", ignoreCase = true) }
                ?.value
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { json.parseToJsonElement(response.body).jsonObject["id"]?.jsonPrimitive?.content }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() && it != "null" }
                ?: throw IllegalStateException(
                    "LinkedIn returned no provider post ID. Publication is unconfirmed; reconcile with the provider before retrying."
                )
            val nowIso = clock().toString()
            val liveUpdated = ws.copy(
                status = "PUBLISHED",
                linkedInPostUrn = urn,
                publishedAt = nowIso,
                performance = ws.performance.copy(
                    calculationBasis = "LINKEDIN_API_PUBLISHED",
                    updatedAt = nowIso,
                ),
                updatedAt = nowIso,
            )
            // The published copy is built from ws as it was read before the call, not from
            // beforePublish, so the saved status moves straight from its earlier value to
            // PUBLISHED.
            val postsPublished = current.posts.map { if (it.postId == postId) liveUpdated else it }
            val updatedState = current.copy(
                posts = postsPublished,
                linkedInIntegration = liConfig,
                performanceLearnings = synthesizePerformanceLearnings(postsPublished),
                socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
                updatedAt = nowIso,
            )
            saveDecisionState(
                tenantId = tenantId,
                executiveInstanceId = "ezra-brand-portal-state",
                decisionIdPrefix = "ezra-ws",
                state = updatedState,
            )
            recordCommercialAudit(tenantId, "EZRA_POST_PUBLISHED_LINKEDIN", "SOCIAL_POST", postId, actorAccountId)
            return updatedState
        }

        // This is reached only when the token is absent or blank after trimming, and it comes
        // after the tenant and scope checks have passed.
        throw IllegalStateException(
            "LINKEDIN_ACCESS_TOKEN is not configured in runtime environment. Complete LinkedIn OAuth 2.0 (w_organization_social) for ${liConfig.organizationUrn} before publishing."
        )
    }

    companion object
}
