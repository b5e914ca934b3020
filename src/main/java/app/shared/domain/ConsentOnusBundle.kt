/*
 * Holds, for one outbound message, the recipient address, the consent basis with its publication,
 * deemed-consent and negative-search evidence, the message and sender details, unsubscribe status
 * and legal references, tied together by an audit correlation reference.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The record a sender keeps to carry the onus of proving consent for one outbound message. */
@Serializable
data class ConsentOnusBundle(
    val bundleId: String,
    val evidenceId: String,
    val outboundActionId: String,
    val recipientAddress: String,
    val basisType: NzUemaConsentBasis,
    val publishedAddress: String,
    val deemedConsentSource: String,
    val publicationProvenance: String,
    val rolePublicationEvidence: String,
    val negativeSearchScopeRef: String,
    val relevanceExclusionEvidence: String,
    val consentBasisRecorded: String,
    val receivedAt: Instant,
    val messageSummary: String,
    val senderIdentity: String,
    val unsubscribeStatus: String,
    val legalSourceReferences: List<String>,
    val auditCorrelationRef: String,
) {
    /**
     * Computed alias of receivedAt for callers that read a timestamp; having no backing field, it
     * is not serialized.
     */
    val timestamp: Instant get() = receivedAt
}
