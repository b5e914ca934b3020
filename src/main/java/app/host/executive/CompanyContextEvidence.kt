package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Provenance of company-context evidence.
 */
@Serializable
data class CompanyContextEvidence(
    val available: Boolean,
    val snapshotId: String? = null,
    val noteId: String? = null,
    val observedAt: String? = null,
    val expiresAt: String? = null,
    val fresh: Boolean = false,
    val evidenceClass: String? = null,
    val syntheticExcluded: Boolean = false,
    val sourceErrorCount: Int = 0,
    val retrievalReceiptId: String? = null,
    val retrievalPersisted: Boolean = false,
    val expectedExternalReadCount: Int = 0,
    val limitation: String? = null,
)
