/*
 * Serializable record of one loop run, tying an organisation, contact, purchase order, invoice,
 * credit release and settlement status to its ordered steps, handoffs and completion time.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Gross is held as integer NZD cents in a Long. The three flags default to false, so kotlinx
 * decoding fills them in when absent, and a default Json encoder omits them while they stay false.
 */
@Serializable
data class EclCrossExecutiveLoopProofDto(
    val loopId: String,
    val scenarioName: String,
    val organisationId: String,
    val organisationName: String,
    val contactId: String,
    val contactName: String,
    val purchaseOrderRef: String,
    val invoiceNumber: String,
    val invoiceGrossNzdCents: Long,
    val creditReleaseRef: String,
    val settlementStatus: String,
    val receivableTreatedAsCash: Boolean = false,
    val linkedinLivePublicationExecuted: Boolean = false,
    val externalOutreachExecuted: Boolean = false,
    val steps: List<EclExecutiveLoopStepDto>,
    val handoffs: List<CommonExecutiveHandoffContractDto>,
    val completedAt: String,
)
