package app.host.social

import app.host.persistence.Database
import app.host.persistence.ModuleRepository
import app.host.persistence.OAuthAttemptRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/**
 * Multi-tenant social media platform orchestrator.
 *
 * Owns campaign lifecycle, founder control profile reads, and tenant audit evidence.
 * Meta connector code lives in [MetaSocialPublishingConnector].
 *
 * Tenant data is read and written per tenantId.
 */
class EzraSocialPlatformService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
) {
    private val facebookConnector = MetaSocialPublishingConnector(database = database, clock = clock)

    fun handleOAuthCallback(
        provider: SocialProviderType,
        tenantId: String,
        state: String?,
        code: String?,
        error: String?,
        errorDescription: String?,
    ): SocialOAuthCallbackOutcome {
        // The tenant ID is validated and normalized before any aggregate is read or seeded. All
        // later reads and writes use the normalized value.
        val normalizedTenantId = requireValidTenant(tenantId)
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        // A single timestamp is used for the audit entries and updatedAt within one call.
        val checkedAt = clock().toString()
        // Meta providers use the stored Meta config, or the connector's status when none is
        // stored; the URI must equal the one saved on the attempt.
        val redirectUri = when (provider) {
            SocialProviderType.LINKEDIN -> aggregate.providerConfig.redirectUri
            SocialProviderType.FACEBOOK,
            SocialProviderType.INSTAGRAM,
            -> (aggregate.metaProviderConfig ?: facebookConnector.metaConnectionStatus(normalizedTenantId, null)).redirectUri
            else -> aggregate.providerConfig.redirectUri
        }
        val attemptRepository = OAuthAttemptRepository(database)
        // A null or blank state never reaches the repository. Only the SHA-256 hex of the state is
        // looked up, so the raw value is never queried.
        val attempt = state
            ?.takeIf { it.isNotBlank() }
            ?.let { attemptRepository.findPendingByStateHash(sha256Hex(it)) }
        // The attempt's module key must equal the lowercase provider name, e.g. FACEBOOK needs
        // "facebook", so a state issued for one provider cannot complete another.
        val moduleKey = attempt?.let { pending ->
            ModuleRepository(database).moduleDefinitionById(pending.moduleId)?.key
        }
        val expectedModuleKey = provider.name.lowercase()
        // The state must belong to a pending one-time attempt for this tenant, redirect URI and provider module.
        val stateAccepted = attempt != null &&
            attempt.tenantId == normalizedTenantId &&
            attempt.redirectUri == redirectUri &&
            moduleKey == expectedModuleKey &&
            attemptRepository.consume(
                tenantId = normalizedTenantId,
                attemptId = attempt.attemptId,
            )

        // Every rejection is audited before returning, and the outcome reports no state check or
        // consumption.
        if (!stateAccepted) {
            val audit = buildAuditEvent(
                tenantId = normalizedTenantId,
                actorId = "oauth-callback",
                entityId = "oauth-$expectedModuleKey",
                action = "SOCIAL_OAUTH_CALLBACK_STATE_REJECTED",
                result = "CSRF_STATE_INVALID",
                details = "Missing or invalid OAuth state parameter",
            )
            saveAggregate(
                normalizedTenantId,
                aggregate.copy(
                    auditTrail = listOf(audit) + aggregate.auditTrail,
                    updatedAt = checkedAt,
                ),
            )
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                credentialEvidenceReceived = false,
                statusCode = "REJECTED_INVALID_STATE",
                stateChecked = false,
                stateConsumed = false,
                authorizationCodeReceived = false,
                responseTokenIssuanceBlocked = true,
                boundary = "OAuth callback rejected: missing or invalid CSRF state parameter.",
                redirectUri = redirectUri,
                checkedAt = checkedAt,
            )
        }

        // Reached only after the state was consumed, so a provider error still uses up the
        // attempt.
        if (!error.isNullOrBlank()) {
            // Only four known provider error codes are kept as they are. Any other value becomes
            // "provider_error", so free text from the callback never reaches the audit result or
            // details.
            val errorCode = error.trim().takeIf { it in setOf("access_denied", "invalid_scope", "unauthorized_client", "temporarily_unavailable") }
                ?: "provider_error"
            val audit = buildAuditEvent(
                tenantId = normalizedTenantId,
                actorId = "oauth-callback",
                entityId = "oauth-$expectedModuleKey",
                action = "SOCIAL_OAUTH_CALLBACK_PROVIDER_ERROR",
                result = errorCode.uppercase(),
                details = errorCode,
            )
            saveAggregate(
                normalizedTenantId,
                aggregate.copy(
                    auditTrail = listOf(audit) + aggregate.auditTrail,
                    updatedAt = checkedAt,
                ),
            )
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                credentialEvidenceReceived = false,
                statusCode = "OAUTH_PROVIDER_ERROR",
                stateChecked = true,
                stateConsumed = true,
                authorizationCodeReceived = false,
                responseTokenIssuanceBlocked = true,
                boundary = "OAuth provider returned error ($errorCode).",
                redirectUri = redirectUri,
                checkedAt = checkedAt,
            )
        }

        // This path returns without writing an audit event or saving the aggregate.
        if (code.isNullOrBlank()) {
            return SocialOAuthCallbackOutcome(
                provider = provider,
                tenantId = normalizedTenantId,
                credentialEvidenceReceived = false,
                statusCode = "MISSING_AUTHORIZATION_CODE",
                stateChecked = true,
                stateConsumed = false,
                authorizationCodeReceived = false,
                responseTokenIssuanceBlocked = true,
                boundary = "OAuth callback received valid state but no authorization code.",
                redirectUri = redirectUri,
                checkedAt = checkedAt,
            )
        }

        // The audit records the redirect URI but never the authorization code itself.
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = "oauth-callback",
            entityId = "oauth-$expectedModuleKey",
            action = "SOCIAL_OAUTH_CALLBACK_CODE_RECEIVED",
            result = "TOKEN_EXCHANGE_NOT_CONFIGURED",
            details = "redirectUri=$redirectUri, codeRedacted=true",
        )
        saveAggregate(
            normalizedTenantId,
            aggregate.copy(
                auditTrail = listOf(audit) + aggregate.auditTrail,
                updatedAt = checkedAt,
            ),
        )
        // No credentials are admitted on any path; token issuance stays blocked even when a code
        // arrives.
        return SocialOAuthCallbackOutcome(
            provider = provider,
            tenantId = normalizedTenantId,
            credentialEvidenceReceived = false,
            statusCode = "TOKEN_EXCHANGE_NOT_CONFIGURED",
            stateChecked = true,
            stateConsumed = false,
            authorizationCodeReceived = true,
            responseTokenIssuanceBlocked = true,
            boundary = "OAuth state matched an issued one-time attempt, but no social token exchange is configured. No credentials were admitted.",
            redirectUri = redirectUri,
            checkedAt = checkedAt,
        )
    }

    fun createSocialCampaign(
        tenantId: String,
        actorId: String,
        request: SocialCreateCampaignRequest,
    ): EzraSocialPlatformState {
        val normalizedTenantId = requireValidTenant(tenantId)
        if (request.name.isBlank()) {
            throw IllegalArgumentException("Campaign name is required")
        }
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        val checkedAt = clock().toString()
        // The ID is the prefix plus the first 10 characters of a random UUID, e.g. "scamp-"
        // followed by 8 hex digits, a hyphen and 1 hex digit.
        val campaignId = "scamp-${UUID.randomUUID().toString().take(10)}"
        // Free-text fields pass through sanitizeCopy. UTM fields and the landing URL are only
        // trimmed, and each falls back to its default when empty after trimming.
        val campaign = SocialCampaign(
            campaignId = campaignId,
            tenantId = normalizedTenantId,
            name = sanitizeCopy(request.name),
            objective = sanitizeCopy(request.objective),
            contentTheme = sanitizeCopy(request.contentTheme),
            targetAudience = sanitizeCopy(request.targetAudience),
            utmSource = request.utmSource.trim().ifEmpty { "linkedin" },
            utmMedium = request.utmMedium.trim().ifEmpty { "organic_social" },
            utmCampaign = request.utmCampaign.trim().ifEmpty { "brightline_cfo_nz_launch_2026" },
            utmContent = request.utmContent.trim().ifEmpty { "company_page_post" },
            landingPageUrl = request.landingPageUrl.trim().ifEmpty {
                "https://www.app.example/register?returnTo=%2Fportal%2Fbilling"
            },
            status = "ACTIVE",
            startDate = LocalDate.ofInstant(clock(), ZoneOffset.UTC).toString(),
            createdAt = checkedAt,
            updatedAt = checkedAt,
        )
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = actorId,
            entityId = campaignId,
            action = "SOCIAL_CAMPAIGN_CREATED",
            result = "SUCCESS",
            details = campaign.name,
        )
        // Campaigns and audit entries are kept newest-first by prepending.
        val updated = aggregate.copy(
            campaigns = listOf(campaign) + aggregate.campaigns,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = checkedAt,
        )
        saveAggregate(normalizedTenantId, updated)
        return toPlatformState(updated)
    }

    fun createContentPlan(
        tenantId: String,
        actorId: String,
        request: SocialCreateContentPlanRequest,
    ): EzraSocialPlatformState {
        val normalizedTenantId = requireValidTenant(tenantId)
        if (request.title.isBlank()) {
            throw IllegalArgumentException("Content plan title is required")
        }
        val aggregate = getOrSeedAggregate(normalizedTenantId)
        val checkedAt = clock().toString()
        val planId = "splan-${UUID.randomUUID().toString().take(10)}"
        val plan = SocialContentPlan(
            planId = planId,
            tenantId = normalizedTenantId,
            title = sanitizeCopy(request.title),
            cadenceSummary = sanitizeCopy(request.cadenceSummary),
            themes = request.themes.map { sanitizeCopy(it) }.filter { it.isNotEmpty() }
                .ifEmpty { aggregate.founderControls.activeContentThemes.take(4) },
            targetPostsPerWeek = request.targetPostsPerWeek.coerceIn(1, 14),
            campaignIds = request.campaignIds.ifEmpty { aggregate.campaigns.map { it.campaignId }.take(1) },
            status = "ACTIVE",
            createdAt = checkedAt,
            updatedAt = checkedAt,
        )
        val audit = buildAuditEvent(
            tenantId = normalizedTenantId,
            actorId = actorId,
            entityId = planId,
            action = "SOCIAL_CONTENT_PLAN_CREATED",
            result = "SUCCESS",
            details = plan.title,
        )
        // Plans and audit entries are prepended, so the newest comes first.
        val updated = aggregate.copy(
            contentPlans = listOf(plan) + aggregate.contentPlans,
            auditTrail = listOf(audit) + aggregate.auditTrail,
            updatedAt = checkedAt,
        )
        saveAggregate(normalizedTenantId, updated)
        return toPlatformState(updated)
    }
}
