/*
 * Serializable record of one outbound commercial message that holds the recipient, jurisdiction,
 * subject, a body hash in place of the body, each gate check's result as a string, and an
 * idempotency key. traceId defaults to actionId. Provider, thread and delivery fields start null
 * until a later copy fills them in.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One outbound commercial message as authorised, denied or sent by the action gateway. */
@Serializable
data class OutboundCommercialAction(
    val actionId: String,
    val tenantId: String,
    val companyId: String,
    val missionCellId: String?,
    val prospectId: String?,
    val executiveId: String,
    val commercialIdentityId: String,
    val recipientAddress: String,
    val recipientSources: String,
    val jurisdiction: String,
    val subject: String,
    val bodyHash: String,
    val claimsPackVersion: String,
    val messagePurpose: String,
    val campaignId: String?,
    val experimentId: String?,
    val variantId: String?,
    val consentBasisStatus: String,
    val claimsGuardResult: String,
    val sendingDomainStatus: String,
    val customerOutcomeImpactStatus: String,
    val executiveAuthorityStatus: String,
    val status: OutboundStatus,
    val createdAt: Instant,
    val idempotencyKey: String,
    val traceId: String = actionId,
    val providerMessageId: String? = null,
    val threadId: String? = null,
    val sentAt: Instant? = null,
    val deliveredAt: Instant? = null,
    val repliedAt: Instant? = null,
) {
    /**
     * Alias for recipientAddress, not serialized.
     */
    val recipient: String get() = recipientAddress
    /**
     * Alias for messagePurpose, not serialized.
     */
    val purpose: String get() = messagePurpose
}
