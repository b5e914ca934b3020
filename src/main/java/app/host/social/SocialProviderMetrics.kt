/*
 * Turns provider responses into domain values: HTTP status codes become failure categories, and
 * raw metric maps become a SocialMetricSnapshot. The snapshot builder first removes metrics the
 * provider is treated as not reporting, along with non-finite values. From what remains it derives
 * integer counts, per-metric availability and a list of normalised records, all sharing one window
 * and capture time.
 */
package app.host.social

/**
 * The specific codes are matched before the range, so 401 gives AUTH_REQUIRED while 404 gives
 * VALIDATION_FAILED, and 500 or 302 gives PROVIDER_ERROR.
 */
fun socialFailureForStatus(status: Int): SocialFailureCategory = when (status) {
    401 -> SocialFailureCategory.AUTH_REQUIRED
    403 -> SocialFailureCategory.INSUFFICIENT_SCOPE
    429 -> SocialFailureCategory.RATE_LIMITED
    in 400..499 -> SocialFailureCategory.VALIDATION_FAILED
    else -> SocialFailureCategory.PROVIDER_ERROR
}

fun providerMetricSnapshot(
    tenantId: String,
    postId: String,
    externalPostId: String?,
    provider: SocialProviderType,
    values: Map<SocialCanonicalMetricName, Double>,
    capability: SocialMetricCapabilityState,
    source: String,
    capturedAt: String,
    window: String = "LIFETIME"
): SocialMetricSnapshot {
    // FOLLOWERS is unsupported for every provider; all providers other than LinkedIn and Facebook
    // are treated as lacking clicks and reactions.
    val unsupported = when (provider) {
        SocialProviderType.LINKEDIN, SocialProviderType.FACEBOOK -> setOf(SocialCanonicalMetricName.SAVES, SocialCanonicalMetricName.FOLLOWERS)
        else -> setOf(SocialCanonicalMetricName.CLICKS, SocialCanonicalMetricName.REACTIONS, SocialCanonicalMetricName.FOLLOWERS)
    }
    // Unsupported metrics and non-finite values are dropped before counts are derived;
    // fractional or out-of-range values yield no count.
    val safe = values.filter { (metric, value) -> metric !in unsupported && value.isFinite() }
    // For example, 12.0 gives 12, while 12.5 and 3e10 (outside the Int range) both give null.
    fun count(metric: SocialCanonicalMetricName): Int? =
        safe[metric]?.takeIf {
            it in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() && it % 1.0 == 0.0
        }?.toInt()
    // Unsupported wins over a supplied value. A value that survived filtering reports SUPPORTED
    // even when count() rejects it as fractional, and anything else falls back to the caller's
    // capability.
    fun availability(metric: SocialCanonicalMetricName): SocialMetricCapabilityState = when {
        metric in unsupported -> SocialMetricCapabilityState.UNSUPPORTED
        metric in safe -> SocialMetricCapabilityState.SUPPORTED
        else -> capability
    }
    // Uses the 32-bit hash of capturedAt as an unsigned number, so the same provider, post and
    // capture time always give the same id.
    val snapshotId = "snap-${provider.name.lowercase()}-$postId-${capturedAt.hashCode().toUInt()}"
    // Comments and shares carry no capability field here, and engagementRatePct and the normalised
    // values keep the raw Double without rounding.
    return SocialMetricSnapshot(
        snapshotId = snapshotId,
        postId = postId,
        tenantId = tenantId,
        provider = provider,
        externalPostId = externalPostId,
        window = window,
        impressions = count(SocialCanonicalMetricName.IMPRESSIONS),
        impressionsCapability = availability(SocialCanonicalMetricName.IMPRESSIONS),
        reach = count(SocialCanonicalMetricName.REACH),
        reachCapability = availability(SocialCanonicalMetricName.REACH),
        clicks = count(SocialCanonicalMetricName.CLICKS),
        clicksCapability = availability(SocialCanonicalMetricName.CLICKS),
        reactions = count(SocialCanonicalMetricName.REACTIONS),
        reactionsCapability = availability(SocialCanonicalMetricName.REACTIONS),
        likes = count(SocialCanonicalMetricName.LIKES),
        likesCapability = availability(SocialCanonicalMetricName.LIKES),
        comments = count(SocialCanonicalMetricName.COMMENTS),
        shares = count(SocialCanonicalMetricName.SHARES),
        saves = count(SocialCanonicalMetricName.SAVES),
        savesCapability = availability(SocialCanonicalMetricName.SAVES),
        followersCount = count(SocialCanonicalMetricName.FOLLOWERS),
        followersCapability = availability(SocialCanonicalMetricName.FOLLOWERS),
        engagementRatePct = safe[SocialCanonicalMetricName.ENGAGEMENT_RATE],
        normalisedMetrics = SocialCanonicalMetricName.entries.map { metric ->
            SocialNormalisedMetricRecord(
                provider = provider,
                metric = metric,
                availability = availability(metric),
                value = safe[metric],
                window = window,
                observedAt = capturedAt
            )
        },
        source = source,
        capturedAt = capturedAt
    )
}
