package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A governed company-brain decision; it must cite a retrieval receipt and evidence. */
@Serializable
data class DecisionRecord(
    val decisionId: String,
    val originatingExecutive: String,
    val owner: String,
    val state: DecisionState = DecisionState.DRAFT,
    val evidenceReferences: List<String> = emptyList(),
    val retrievalReceiptRef: String? = null,
    val effectiveDate: Instant,
)
