package app.host.social

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class EzraSocialPlatformService(
    private val clock: () -> Instant,
    private val connector: SocialPublishingConnector,
    private val facebookConnector: MetaSocialPublishingConnector,
    private val instagramConnector: MetaSocialPublishingConnector,
    private val qualityGate: SocialQualityGate
) {
    /**
     * Builds the seeded social platform aggregate for a tenant: default founder controls, channels,
     * accounts, the campaign, plan, assets, posts, engagements and the initial audit event.
     */
    private fun seedDefaultAggregate(tenantId: String): StoredSocialPlatformAggregate {
        // The clock is read twice, once here and once for today. A call that straddles UTC
        // midnight could make nowIso and today fall on different dates, which shifts the schedule
        // days relative to createdAt.
        val nowIso = clock().toString()
        // today is the UTC calendar date, while schedules declare Pacific/Auckland as their
        // timezone. The 09:00 slot below is therefore 09:00 UTC, not 09:00 Auckland time.
        val today = LocalDate.ofInstant(clock(), ZoneOffset.UTC)
        val providerConfig = connector.connectionStatus(tenantId, null)
        val metaConfig = facebookConnector.metaConnectionStatus(tenantId, null)

        // Instagram gets a tighter policy (2, 240) than LinkedIn and Facebook (3, 180); the last
        // two values are the same for all three channels.
        val defaultPerChannelControls = mapOf(
            SocialProviderType.LINKEDIN to SocialChannelFounderControl(
                provider = SocialProviderType.LINKEDIN,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                paused = false,
                frequencyPolicy = SocialFrequencyPolicy(3, 180, 22, 6)
            ),
            SocialProviderType.FACEBOOK to SocialChannelFounderControl(
                provider = SocialProviderType.FACEBOOK,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                paused = false,
                frequencyPolicy = SocialFrequencyPolicy(3, 180, 22, 6)
            ),
            SocialProviderType.INSTAGRAM to SocialChannelFounderControl(
                provider = SocialProviderType.INSTAGRAM,
                enabled = true,
                publishMode = SocialPublishMode.APPROVAL_REQUIRED,
                paused = false,
                frequencyPolicy = SocialFrequencyPolicy(2, 240, 22, 6)
            )
        )

        // The positional arguments are read by ensureMultiChannelList as channelEnabled = true and
        // globalPause = false. Reordering them in the constructor would silently disable every
        // seeded channel.
        val controls = SocialFounderControlConfig(
            tenantId,
            SocialPublishMode.APPROVAL_REQUIRED,
            false,
            true,
            false,
            false,
            emptyList(),
            SocialFrequencyPolicy(3, 180, 22, 6),
            defaultPerChannelControls,
            SocialCanonicalTheme.entries.map { it.displayName },
            "system-default",
            nowIso
        )

        // An empty existing list makes every channel take its default id
        // "sch-<provider>-<tenantId>" and the seeding time as createdAt.
        val channels = ensureMultiChannelList(tenantId, emptyList(), controls, nowIso)

        val accounts = ensureMultiChannelAccounts(
            tenantId = tenantId,
            channels = channels,
            linkedInConfig = providerConfig,
            metaConfig = metaConfig,
            updatedAt = nowIso
        )

        // first throws NoSuchElementException if no LinkedIn entry exists. ensureMultiChannelList
        // always emits one, so this lookup succeeds for channels; the account lookup relies on
        // ensureMultiChannelAccounts doing the same.
        val linkedInChannel = channels.first { it.provider == SocialProviderType.LINKEDIN }
        val linkedInAccount = accounts.first { it.provider == SocialProviderType.LINKEDIN }

        val campaign = SocialCampaign(
            campaignId = "camp-calder-nz-launch-2026",
            tenantId = tenantId,
            name = "CALDER CFO Commercial Launch (NZ\$299/mo excl. GST)",
            objective = "Drive qualified founder and CFO discovery for CALDER 12-month cash forecasting, scenario modeling, and CFO Board Packs across LinkedIn, Facebook, and Instagram.",
            theme = SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
            audience = "NZ Founder-Led SMEs, CEOs, and Fractional CFOs",
            channel = "linkedin",
            objectionHandling = "organic_social",
            automationTag = "calder_cfo_nz_launch_2026",
            cta = "company_page_post",
            ctaUrl = "https://www.brandhq.example/register?returnTo=%2Fportal%2Fbilling",
            status = "ACTIVE",
            startDate = today.toString(),
            createdAt = nowIso,
            updatedAt = nowIso
        )

        val plan = SocialContentPlan(
            planId = "splan-calder-q4-authority",
            tenantId = tenantId,
            name = "COLTER & CALDER Multichannel Executive Authority Cadence",
            description = "Governed multichannel posts across LinkedIn (professional brief), Facebook (conversational company update), and Instagram (visual-first caption).",
            themes = listOf(
                SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
                SocialCanonicalTheme.GOVERNED_AI_EXECUTIVES.displayName,
                SocialCanonicalTheme.CUSTOMER_EDUCATION.displayName,
                SocialCanonicalTheme.TECHNICAL_PROOF.displayName
            ),
            cadence = 3,
            campaigns = listOf(campaign.campaignId),
            status = "ACTIVE",
            createdAt = nowIso,
            updatedAt = nowIso
        )

        val assets = listOf(
            SocialAsset(
                assetId = "asset-colter-calder-board-pack-card",
                tenantId = tenantId,
                assetType = "PRODUCT_VISUAL",
                title = "CALDER 12-Month Cash Forecast & CFO Board Pack Overview Card",
                sourceRegister = "COLTER_BRAND_LIBRARY",
                sourceTier = "APPROVED",
                approvalStatus = true,
                altText = "CALDER CFO workspace showing 12-month cash flow forecast, scenario comparison, and downloadable CFO Board Pack.",
                width = 1200,
                height = 627,
                mimeType = "image/png",
                checksum = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08",
                linkedUrl = "https://brandhq.example/assets/social/calder-board-pack-card-v1.png",
                uploadedAt = nowIso
            ),
            SocialAsset(
                assetId = "asset-colter-governed-executives-architecture",
                tenantId = tenantId,
                assetType = "ARCHITECTURE_DIAGRAM",
                title = "COLTER Governed Digital Executive Operating System Card",
                sourceRegister = "APPROVED_DESIGN_SYSTEM",
                sourceTier = "APPROVED",
                approvalStatus = true,
                altText = "COLTER governed digital executive architecture showing CALDER CFO, EZRA Brand Officer, and ARIA Growth Officer.",
                width = 1200,
                height = 627,
                mimeType = "image/png",
                checksum = "60303ae22b998861bce3b28f33eec1be758a213c86c93c076dbe9f558c11c752",
                linkedUrl = "https://brandhq.example/assets/social/colter-governed-executives-card-v1.png",
                uploadedAt = nowIso
            )
        )

        val targetUrl = "https://www.brandhq.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"
        val defaultEvidenceRefs = listOf(
            "colter://capability/calder-xero-csv-forecast-board-pack",
            "colter://pricing/exec-calder/nzd-29900-month-excl-gst",
            "colter://brand/governed-executive-architecture"
        )

        // Each seed post: (postId, theme, title) to (hook, body)
        val seedDefs = listOf(
            Triple(
                "spost-calder-cash-forecast-01",
                SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
                "Board-Ready Cash Forecasting and CFO Board Packs for NZ SMEs"
            ) to (
                "Most growing businesses do not lack accounting data. They lack a forward-looking 12-month cash and scenario view before board and hiring decisions are made." to
                    "Accounting software records what happened last month. When a founder or CEO needs to decide whether to hire, absorb a supplier cost increase, or weather a slower sales quarter, backward-looking reports are not enough.\n\nCALDER, COLTER's digital Chief Financial Officer, turns your existing Xero export or CSV transaction ledger into a live financial control workspace:\n1. Reconciles imported revenue and operating expense lines into a clean cash baseline.\n2. Projects a 12-month cash flow and margin forecast.\n3. Compares hiring, revenue shift, and cost-adjustment scenarios side by side.\n4. Generates downloadable HTML and PDF CFO Board Packs for leadership and board meetings.\n\nCALDER is commercially available now at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                ),
            Triple(
                "spost-calder-scenario-modeling-02",
                SocialCanonicalTheme.GOVERNED_AI_EXECUTIVES.displayName,
                "Scenario Modeling Before You Commit New Operating Spend"
            ) to (
                "Every hiring plan or expansion commitment changes your cash runway. The right time to test the downside case is before you sign the commitment." to
                    "Finance leaders and founders frequently ask three questions before a board meeting:\n1. What happens to our 12-month cash balance if revenue lands 15% below plan?\n2. Can our operating margin support two additional hires this quarter?\n3. How do we present those trade-offs clearly to directors and lenders?\n\nWith CALDER, you upload your Xero or CSV financial export, run side-by-side cash and margin scenarios, and export a structured HTML or PDF CFO Board Pack in minutes.\n\nAvailable now on COLTER at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                ),
            Triple(
                "spost-calder-board-pack-03",
                SocialCanonicalTheme.CUSTOMER_EDUCATION.displayName,
                "From Raw Xero Export to Director-Ready CFO Board Pack"
            ) to (
                "Monthly board reporting should not require three days of manual spreadsheet copy-pasting every month." to
                    "CALDER standardizes monthly financial governance for SMEs and fractional CFOs:\n1. Import your Xero export or CSV transaction ledger into an isolated company workspace.\n2. Review automated cash, revenue, and expense reconciliation.\n3. Inspect 12-month cash flow projections and scenario sensitivities.\n4. Download a clean HTML or PDF CFO Board Pack ready for executive and board review.\n\nCALDER is live at NZ\$299/month excluding applicable GST (NZ\$343.85/month including 15% GST for New Zealand customers)."
                )
        )

        // The order of seedDefs drives idx: the first post gets the image format and the
        // board-pack asset, later posts are link posts, and each post is scheduled one day later
        // than the previous.
        val posts = seedDefs.mapIndexed { idx, (meta, copyPair) ->
            val (postId, theme, title) = meta
            val (hook, body) = copyPair

            val claims = listOf(
                "CALDER reconciles Xero exports and CSV transaction ledgers into a 12-month cash flow and margin forecast.",
                "CALDER generates side-by-side scenario comparisons and downloadable HTML and PDF CFO Board Packs.",
                "CALDER is commercially available at NZ\$299/month excluding applicable GST."
            )

            // The quality gate runs once per post on version-1 copy. Its result is reused as
            // approvalInput on both the version and the post, and its unverified claims and
            // quality result are copied onto the post, so all of these agree at seed time.
            val quality = qualityGate.evaluatePost(
                headline = title,
                hook = hook,
                body = body,
                linkUrl = targetUrl,
                claims = claims,
                evidenceRefs = defaultEvidenceRefs
            )

            // Only the first post carries an image. Its asset id must match an assetId in the
            // assets list above, or the variant builder receives a reference to an asset it was
            // not given.
            val format = if (idx == 0) SocialPostFormat.TEXT_IMAGE else SocialPostFormat.TEXT_LINK

            val version1 = SocialPostVersion(
                versionId = 1,
                headline = title,
                hook = hook,
                body = body,
                cta = "Explore CALDER CFO at NZ\$299/month excluding applicable GST",
                targetUrl = targetUrl,
                hashtags = listOf("#Colter", "#CalderCFO", "#CashFlowForecasting", "#NZBusiness"),
                format = format,
                assetIds = if (idx == 0) listOf("asset-colter-calder-board-pack-card") else emptyList(),
                claims = claims,
                evidenceRefs = defaultEvidenceRefs,
                approvalInput = quality,
                createdBy = "ezra",
                createdAt = nowIso
            )

            // Posts land at 09:00 UTC on days today+1, today+2 and today+3. For example, a seed
            // run on 10 March yields 11, 12 and 13 March at 09:00Z.
            val schedAt = today.plusDays((idx + 1).toLong()).atTime(9, 0).toInstant(ZoneOffset.UTC).toString()

            // The base post is built for LinkedIn only, in READY_FOR_APPROVAL with a
            // PENDING_APPROVAL schedule. Facebook and Instagram variants are added afterwards from
            // the same version-1 copy.
            val basePost = SocialPost(
                postId = postId,
                tenantId = tenantId,
                primaryChannelId = linkedInChannel.channelId,
                accountId = linkedInAccount.accountId,
                campaignId = campaign.campaignId,
                planId = plan.planId,
                theme = theme,
                format = format,
                headline = title,
                hook = version1.hook,
                body = version1.body,
                cta = version1.cta,
                targetUrl = version1.targetUrl,
                hashtags = version1.hashtags,
                assetIds = version1.assetIds,
                claims = version1.claims,
                evidenceRefs = version1.evidenceRefs,
                unverifiedClaims = quality.unverifiedClaims,
                qualityResult = quality.qualityResult,
                approvalInput = quality,
                state = SocialPostState.READY_FOR_APPROVAL,
                version = 1,
                versions = listOf(version1),
                schedule = SocialSchedule(
                    scheduleId = "ssched-seed-${idx + 1}",
                    postId = postId,
                    tenantId = tenantId,
                    providerType = SocialProviderType.LINKEDIN,
                    channelId = linkedInChannel.channelId,
                    scheduledAt = schedAt,
                    timezone = "Pacific/Auckland",
                    state = "PENDING_APPROVAL"
                ),
                idempotencyKey = computeIdempotencyKey(tenantId, postId, 1, title, body),
                createdBy = "ezra",
                createdAt = nowIso,
                updatedAt = nowIso
            )

            // This call's return value becomes the stored post, so the list holds the multichannel
            // form rather than basePost.
            ensurePostHasMultichannelVariants(tenantId, basePost, channels, accounts, assets)
        }

        // Metrics are fetched once per post per provider, three connector calls each. The LinkedIn
        // snapshot is also kept as the top-level snapshot.
        val engagements = posts.map { p ->
            val liSnap = connector.retrieveEngagementAndMetrics(tenantId, p.postId, null, providerConfig).snapshot
            // The Facebook and Instagram connectors share one Meta configuration, and each call
            // names its provider explicitly.
            val fbSnap = facebookConnector.retrieveChannelEngagementAndMetrics(tenantId, SocialProviderType.FACEBOOK, p.postId, null, metaConfig).snapshot
            val igSnap = instagramConnector.retrieveChannelEngagementAndMetrics(tenantId, SocialProviderType.INSTAGRAM, p.postId, null, metaConfig).snapshot

            SocialEngagement(
                postId = p.postId,
                tenantId = tenantId,
                snapshot = liSnap,
                multiChannelSnapshots = mapOf(
                    SocialProviderType.LINKEDIN to liSnap,
                    SocialProviderType.FACEBOOK to fbSnap,
                    SocialProviderType.INSTAGRAM to igSnap
                )
            )
        }

        // The details text embeds readiness values from both configurations fetched at the start,
        // so it reflects connector state at seed time only.
        val initialAudit = buildAuditEvent(
            tenantId = tenantId,
            actorId = "ezra",
            entityId = "social-platform-$tenantId",
            action = "SOCIAL_PLATFORM_INITIALISED",
            result = "READY_FOR_APPROVAL",
            details = "Seeded ${posts.size} quality-verified multichannel posts across LinkedIn (${providerConfig.scopeReadiness}), Facebook (${metaConfig.facebookReadiness}), and Instagram (${metaConfig.instagramReadiness})."
        )

        // Reply and partnership suggestions start empty. The compliance log starts with exactly
        // one event, and lastUpdated equals every seeded createdAt.
        return StoredSocialPlatformAggregate(
            tenantId = tenantId,
            socialChannels = channels,
            socialAccounts = accounts,
            providerConfiguration = providerConfig,
            metaProviderConfiguration = metaConfig,
            founderControlConfig = controls,
            contentPlans = listOf(plan),
            campaigns = listOf(campaign),
            assets = assets,
            socialPosts = posts,
            engagement = engagements,
            replySuggestions = emptyList(),
            partnershipSuggestions = emptyList(),
            complianceLog = listOf(initialAudit),
            lastUpdated = nowIso
        )
    }

    /**
     * Returns exactly one channel per provider, always in LinkedIn, Facebook, Instagram order,
     * whatever the input list holds. Existing channels keep their id, display name, type and
     * creation time; only enabled and updatedAt are recomputed from the founder controls.
     */
    private fun ensureMultiChannelList(
        tenantId: String,
        existingChannels: List<SocialChannel>,
        founderControls: SocialFounderControlConfig,
        updatedAt: String
    ): List<SocialChannel> {
        // If the input holds two channels for one provider, associateBy keeps the last one, so the
        // earlier duplicate is dropped from the result.
        val byProvider = existingChannels.associateBy { it.provider }
        return listOf(
            Triple(SocialProviderType.LINKEDIN, "sch-linkedin-$tenantId", Pair("COLTER LinkedIn Company Page", "COMPANY_PAGE")),
            Triple(SocialProviderType.FACEBOOK, "sch-facebook-$tenantId", Pair("COLTER Facebook Company Page", "FACEBOOK_PAGE")),
            Triple(SocialProviderType.INSTAGRAM, "sch-instagram-$tenantId", Pair("COLTER Instagram Business Account", "INSTAGRAM_BUSINESS"))
        ).map { (prov, defaultId, nameAndType) ->
            val existing = byProvider[prov]
            val chCtrl = founderControls.perChannelControls[prov]
            // A channel is enabled only when channels are enabled overall, no global pause is set,
            // and its own control does not disable it. A provider with no per-channel control
            // counts as enabled, so a missing map entry never blocks a channel.
            val isEnabled = founderControls.channelEnabled &&
                !founderControls.globalPause &&
                (chCtrl?.enabled ?: true)

            SocialChannel(
                channelId = existing?.channelId ?: defaultId,
                tenantId = tenantId,
                provider = prov,
                displayName = existing?.displayName ?: nameAndType.first,
                channelType = existing?.channelType ?: nameAndType.second,
                enabled = isEnabled,
                createdAt = existing?.createdAt ?: updatedAt,
                updatedAt = updatedAt
            )
        }
    }
}
