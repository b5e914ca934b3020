/*
 * Captures the evidence behind one prospect's consent basis for a single address: where it was
 * found and what the source said, whether the address was visible there, the role and relevance
 * checks, who verified it, and the resulting status and eligibility.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Provenance of one prospect's NZ UEMA consent basis, as verified for one recipient address. */
@Serializable
data class ProspectConsentEvidence(
    val evidenceId: String,
    val prospectId: String,
    val recipientAddress: String,
    val consentType: NzUemaConsentBasis,
    val sourceUrl: String?,
    val sourceLabel: String?,
    val capturedAt: String?,
    val quotedExcerpt: String?,
    val addressVisible: Boolean,
    val businessOrOfficialCapacity: Boolean,
    val sourceContext: String?,
    val noUnsolicitedStatementChecked: Boolean,
    val noUnsolicitedSearchScope: String?,
    val recipientRole: String?,
    val recipientFunction: String?,
    val proposedMessagePurpose: String?,
    val messageRelevanceToRole: String?,
    val relevanceReason: String?,
    val legalSourceReferences: List<String>,
    val verifiedBy: String,
    val verifiedAt: Instant?,
    val verificationStatus: ProspectConsentStatus,
    val eligibility: ConsentEligibility,
    val failReason: String?,
    val traceMetadata: String,
) {
    /**
     * Alias of verificationStatus; like each getter below, it has no backing field, so kotlinx
     * serialization leaves it out.
     */
    val status: ProspectConsentStatus get() = verificationStatus
    /**
     * Returns sourceUrl; this and the next two getters expose the stored source fields under
     * publication names.
     */
    val publicationUrl: String? get() = sourceUrl
    val publicationSource: String? get() = sourceLabel
    val publicationCapturedAt: String? get() = capturedAt
    val publicationContentHash: String? get() = quotedExcerpt
    /**
     * Returns sourceContext under a publication name.
     */
    val publicationContext: String? get() = sourceContext
    /**
     * Returns addressVisible under a name that ties it to the source.
     */
    val addressVisibleInSource: Boolean get() = addressVisible
    val noUnsolicitedMessageStatementFound: Boolean get() = noUnsolicitedStatementChecked
    /**
     * Returns noUnsolicitedSearchScope under a longer name.
     */
    val noUnsolicitedStatementSearchScope: String? get() = noUnsolicitedSearchScope
}
