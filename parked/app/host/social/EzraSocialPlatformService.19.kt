package app.host.social

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.abs

class EzraSocialPlatformService {
    companion object

    // Collects conflicts for a candidate post time on one provider: the per-day limit and the minimum spacing.
    private fun checkFrequencyPolicy(
        agg: StoredSocialPlatformAggregate,
        targetPostId: String,
        candidateInstant: Instant,
        provider: SocialProviderType = SocialProviderType.LINKEDIN
    ): List<String> {
        val chCtrl = agg.founderControls.perChannelControls[provider]
        // A per-channel policy, when present, replaces the founder-wide policy entirely.
        val policy: SocialFrequencyPolicy = chCtrl?.frequencyPolicy ?: agg.founderControls.frequencyPolicy
        val issues = ArrayList<String>()
        // Day boundaries are UTC days, not local days.
        val candidateDate = candidateInstant.atZone(ZoneOffset.UTC).toLocalDate()
        val active = setOf(SocialPostState.SCHEDULED, SocialPostState.PUBLISHING, SocialPostState.PUBLISHED)

        // The target post is excluded so that rescheduling it never conflicts with its own earlier
        // time.
        val otherActiveSameDay = agg.posts.count { p ->
            if (p.postId == targetPostId) return@count false
            val v = p.variants.firstOrNull { it.provider == provider }
            // A post with a variant for this provider is judged only by that variant. An inactive
            // variant excludes the post even on LinkedIn.
            if (v != null) {
                if (v.state !in active) return@count false
                val ts = v.schedule?.scheduledAt ?: v.publishedAt
                runCatching {
                    // Unparsable or missing timestamps yield null, which never equals
                    // candidateDate, so such posts are not counted.
                    if (ts != null) Instant.parse(ts).atZone(ZoneOffset.UTC).toLocalDate() else null
                }.getOrNull() == candidateDate
            } else if (provider == SocialProviderType.LINKEDIN) {
                // Posts without a variant for the provider fall back to the post-level state on LinkedIn.
                if (p.state !in active) return@count false
                val ts = p.schedule?.scheduledAt ?: p.publication?.publishedAt
                runCatching {
                    if (ts != null) Instant.parse(ts).atZone(ZoneOffset.UTC).toLocalDate() else null
                }.getOrNull() == candidateDate
            } else false
        }

        // The check uses >= because the candidate would add one more post. With maxPostsPerDay=2
        // and 2 others that day, the candidate would be the third.
        if (otherActiveSameDay >= policy.maxPostsPerDay) {
            issues.add(
                "Exceeds maxPostsPerDay=${policy.maxPostsPerDay} for ${provider.name} on $candidateDate " +
                    "($otherActiveSameDay already scheduled/published)."
            )
        }

        // For example, 90 minutes becomes 5400 seconds.
        val minSpacingSec = policy.minimumSpacingMinutes * 60L
        agg.posts.forEach { other ->
            if (other.postId == targetPostId) return@forEach
            val v = other.variants.firstOrNull { it.provider == provider }
            val scheduledAt: String? = if (v != null && v.state in active) (v.schedule?.scheduledAt ?: v.publishedAt)
                else if (provider == SocialProviderType.LINKEDIN && other.state in active) (other.schedule?.scheduledAt ?: other.publication?.publishedAt)
                else null
            if (scheduledAt == null) return@forEach
            // Posts with unparsable times are skipped rather than reported.
            val otherInst = runCatching { Instant.parse(scheduledAt) }.getOrNull() ?: return@forEach
            // abs enforces spacing both before and after the other post.
            val diffSec = abs(candidateInstant.epochSecond - otherInst.epochSecond)
            if (diffSec < minSpacingSec) {
                issues.add(
                    "Violates minimumSpacingMinutes=${policy.minimumSpacingMinutes} on ${provider.name} relative " +
                        "to post ${other.postId} ($scheduledAt)."
                )
            }
        }

        return issues
    }
}
