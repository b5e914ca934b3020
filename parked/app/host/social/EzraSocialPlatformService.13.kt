package app.host.social

import java.time.Instant

class EzraSocialPlatformService(
    private val clock: () -> Instant = { Instant.now() }
) {
    companion object

    fun runDueSchedulerTick(
        tenantId: String,
        actorId: String = "ezra-scheduler",
        founderLivePublishAuthorised: Boolean = false,
        nowOverride: Instant? = null
    ): SocialSchedulerTickResult {
        val cleanTenant = requireValidTenant(tenantId)
        var agg = getOrSeedAggregate(cleanTenant)
        val evalInstant = nowOverride ?: clock()
        val nowIso = evalInstant.toString()

        fun dueNow(schedule: SocialSchedule?, state: SocialPostState): Boolean {
            // A schedule that already has a claimLockId is never due, so a post that another tick
            // holds is skipped rather than published twice.
            if (schedule == null || schedule.claimLockId != null) return false
            return when (state) {
                // An unparseable scheduledAt counts as not due rather than failing the whole tick.
                SocialPostState.SCHEDULED -> runCatching { Instant.parse(schedule.scheduledAt) }.getOrNull()
                    ?.let { !it.isAfter(evalInstant) } ?: false
                SocialPostState.FAILED -> {
                    val retryInstant = schedule.nextRetryAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    // A failed item is retried only when its status is FAILED_RETRYABLE and
                    // nextRetryAt parses and is not after evalInstant. A missing or bad
                    // nextRetryAt keeps it idle.
                    retryInstant != null && schedule.status == "FAILED_RETRYABLE" && !retryInstant.isAfter(evalInstant)
                }
                else -> false
            }
        }

        val founderMayPublish = !agg.founderControls.schedulePaused &&
            !agg.founderControls.globalPause &&
            agg.founderControls.channelEnabled
        if (!founderMayPublish) {
            // When several pauses are set, the reason is reported in the order global pause, then
            // schedule pause, then disabled channel.
            val reason = when {
                agg.founderControls.globalPause -> "GLOBAL_PAUSE"
                agg.founderControls.schedulePaused -> "SCHEDULE_PAUSED"
                else -> "CHANNEL_DISABLED"
            }
            // A blocked tick claims nothing and reports zero scanned posts, but it still returns
            // the current state.
            return SocialSchedulerTickResult(
                tenantId = cleanTenant,
                evaluatedAtIso = nowIso,
                scannedDuePosts = 0,
                claimedPostIds = emptyList(),
                publishedPostIds = emptyList(),
                scheduledForRetryPostIds = emptyList(),
                failedTerminalPostIds = emptyList(),
                controlBlocked = reason,
                state = toPlatformState(agg)
            )
        }

        // A post whose campaign is paused globally is excluded even if its variants are due.
        // Per-provider pauses and disables only exclude that provider's variant.
        val duePosts = agg.posts.filter { post ->
            if (post.campaignId in agg.founderControls.pausedCampaignIds) return@filter false
            val masterDue = dueNow(post.schedule, post.state)
            val variantDue = post.variants.any { variant ->
                val perProviderCtrl = agg.founderControls.perChannelControls[variant.provider]
                if (perProviderCtrl != null && !perProviderCtrl.enabled) return@any false
                if (perProviderCtrl?.pausedCampaignIds?.contains(post.campaignId) == true) return@any false
                dueNow(variant.schedule, variant.state)
            }
            masterDue || variantDue
        }
        val claimed = mutableListOf<String>()
        val published = mutableListOf<String>()
        val retried = mutableListOf<String>()
        val terminal = mutableListOf<String>()

        duePosts.forEach { duePost ->
            claimed += duePost.postId
            // Re-reads the post from the aggregate instead of using duePost, because publishing
            // earlier posts in this loop may have replaced the aggregate that duePosts was
            // filtered from.
            val beforePost = getOrSeedAggregate(cleanTenant).posts.first { it.postId == duePost.postId }
            val ensured = ensurePostHasMultichannelVariants(
                tenantId = cleanTenant,
                post = beforePost,
                channels = agg.channels,
                accounts = agg.accounts,
                assets = agg.assets
            )
            // Due-ness is checked again on the ensured post, because the ensure step may have
            // changed its schedule or state since the filter ran.
            val liDue = dueNow(ensured.schedule, ensured.state)
            if (liDue) {
                publishPost(
                    tenantId = cleanTenant,
                    actorId = actorId,
                    postId = duePost.postId,
                    founderLivePublishAuthorised = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled
                )
            }
            // The master post covers LinkedIn; the other channels are published per variant.
            val afterLi = getOrSeedAggregate(cleanTenant).posts.first { it.postId == duePost.postId }
            // LinkedIn variants are skipped here so that the channel already handled through the
            // master post is not published a second time.
            afterLi.variants.filter { it.provider != SocialProviderType.LINKEDIN }.forEach { variant ->
                val variantSched = variant.schedule
                if (variantSched != null && dueNow(variantSched, variant.state)) {
                    publishChannelVariant(
                        tenantId = cleanTenant,
                        actorId = actorId,
                        postId = duePost.postId,
                        provider = variant.provider,
                        founderLivePublishAuthorised = founderLivePublishAuthorised || agg.founderControls.liveAutonomousSocialPublishingEnabled
                    )
                }
            }
            // The aggregate is reloaded after each post so that the returned state and the next
            // post's checks include the writes made by publishPost and publishChannelVariant.
            agg = getOrSeedAggregate(cleanTenant)
            val pAfter = agg.posts.first { it.postId == duePost.postId }
            when {
                // A post counts as published if the master or any variant reached PUBLISHED. This
                // takes priority over retryable failures on other variants.
                pAfter.state == SocialPostState.PUBLISHED ||
                    pAfter.variants.any { it.state == SocialPostState.PUBLISHED } -> published += duePost.postId
                pAfter.schedule?.status == "FAILED_RETRYABLE" || pAfter.variants.any { it.schedule?.status == "FAILED_RETRYABLE" } ->
                    retried += duePost.postId
                else -> terminal += duePost.postId
            }
        }

        return SocialSchedulerTickResult(
            tenantId = cleanTenant,
            evaluatedAtIso = evalInstant.toString(),
            scannedDuePosts = duePosts.size,
            claimedPostIds = claimed,
            publishedPostIds = published,
            scheduledForRetryPostIds = retried,
            failedTerminalPostIds = terminal,
            state = toPlatformState(agg)
        )
    }

}
