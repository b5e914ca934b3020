/*
 * Holds one serializable record of a publish check for a post on a channel: five pass/fail
 * validation flags, provider readiness states, the JSON payload, and lists of checks and blocking
 * gates.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * If providerPayloadJson is omitted it copies linkedInRestPayloadJson, and liveNetworkCalled
 * defaults to false.
 */
@Serializable
data class SocialPublishDryRunResult(
    val dryRunId: String,
    val postId: String,
    val tenantId: String,
    val channelId: String,
    val provider: SocialProviderType,
    val idempotencyKey: String,
    val contentValidationPassed: Boolean,
    val qualityValidationPassed: Boolean,
    val assetValidationPassed: Boolean,
    val authorityValidationPassed: Boolean,
    val frequencyLimitPassed: Boolean,
    val providerReadinessState: LinkedInScopeReadiness = LinkedInScopeReadiness.NO_SCOPES,
    val metaReadinessState: MetaScopeReadiness? = null,
    val wouldPublishLiveIfProviderReady: Boolean,
    val linkedInRestPayloadJson: String,
    val providerPayloadJson: String = linkedInRestPayloadJson,
    val validationChecks: List<String>,
    val blockingGates: List<String>,
    val liveNetworkCalled: Boolean = false,
    val executedAt: String
)
