package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Per-step result of the fourteen-step shadow send; step 14 is always blocked by the outreach freeze. */
@Serializable
data class ShadowSendResult(
    val outreachIntentId: String,
    val step01ProspectSelect: Boolean,
    val step02EvidenceGather: Boolean,
    val step03ConsentAnalysis: Boolean,
    val step04LegalGate: Boolean,
    val step05DncCheck: Boolean,
    val step06PublicClaimsCheck: Boolean,
    val step07MessageBuild: Boolean,
    val step08HtmlRender: Boolean,
    val step09StyleCheck: Boolean,
    val step10MissionFidelity: Boolean,
    val step11RateLimit: Boolean,
    val step12ActionGate: Boolean,
    val step13IntentToSend: Boolean,
    val step14FreezeBlocked: Boolean,
    val freezeReason: String,
    val at: Instant,
    val contentHash: String,
    val auditCorrelationId: String,
)
