/*
 * Records what an executive retrieved for one query intent: note snapshots plus the
 * contradictions, decisions, risks, lessons and protocols found, tied to an objective or decision,
 * either of which may be null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Proof that an executive retrieved governing knowledge before reasoning. */
@Serializable
data class RetrievalReceipt(
    val receiptId: String,
    val executiveId: String,
    val objectiveId: String?,
    val decisionId: String?,
    val queryIntent: String,
    val notesRetrieved: List<RetrievedNoteRef>,
    val contradictionsFound: List<String>,
    val activeDecisionsFound: List<String>,
    val risksFound: List<String>,
    val lessonsFound: List<String>,
    val protocolsIdentified: List<String>,
    val ownerResolved: Boolean,
    val receivedAt: Instant,
    val retrievalReceiptId: String,
) {
    /**
     * Alias of receivedAt with no backing field, so it is not serialized.
     */
    val timestamp: Instant get() = receivedAt
}
