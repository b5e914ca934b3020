/*
 * Bundles one tenant's workspace as a serializable value: guidelines, briefs, posts, LinkedIn
 * state, learnings, optional social platform state and an update stamp.
 */
package app.host.commercial

import app.host.social.EzraSocialPlatformState
import kotlinx.serialization.Serializable

/**
 * Only socialPlatform has a default, so decoding succeeds without that key, while every other
 * property must be present in the input.
 */
@Serializable
data class EzraWorkspaceState(
    val tenantId: String,
    val isCorporateColterTenant: Boolean,
    val guidelines: EzraBrandGuidelines,
    val creativeBriefs: List<EzraCreativeBrief>,
    val posts: List<EzraSocialPostItem>,
    val linkedInIntegration: EzraLinkedInIntegrationState,
    val performanceLearnings: List<EzraPerformanceLearningItem>,
    val socialPlatform: EzraSocialPlatformState? = null,
    val updatedAt: String,
)
