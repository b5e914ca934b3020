/*
 * Holds serializable engagement metrics for one post within a tenant: the latest snapshot,
 * per-provider snapshots and a history list.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When byProviderSnapshot is omitted, it defaults to the providerSnapshots map, so both fields
 * match unless set separately.
 */
@Serializable
data class SocialEngagement(
    val postId: String,
    val tenantId: String,
    val latestSnapshot: SocialMetricSnapshot,
    val providerSnapshots: Map<SocialProviderType, SocialMetricSnapshot> = emptyMap(),
    val byProviderSnapshot: Map<SocialProviderType, SocialMetricSnapshot> = providerSnapshots,
    val history: List<SocialMetricSnapshot> = emptyList()
)
