/*
 * Holds a delivery item's acceptance criteria with the request text they came from, and refuses
 * construction unless they match a fixed policy list.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterAcceptanceEvidence(
    val itemId: String,
    val cardId: String,
    val sessionId: String,
    val verbatim: String,
    val criteria: List<DeliveryWriterAcceptanceCriterion>,
    val originalRequestPath: String,
    val originalRequestSha256: String,
) {
    /**
     * Runs on every construction, deserialization included, and throws IllegalArgumentException on
     * failure.
     */
    init {
        // Ids must be exactly AC1 to AC9 in order, each clause must occur in verbatim, and the
        // hash must be 64 lowercase hex digits.
        require(
            itemId == "COL-CORE-ATTACHMENT-CLIENT-CONTRACTS" &&
                cardId == "6ac7ec24e1256298fe73e80c" &&
                criteria.map { it.id } == (1..9).map { "AC$it" } &&
                criteria.map { it.original } == DeliveryAttachmentTaskPolicy.CRITERIA &&
                criteria.all { verbatim.contains(it.original) } &&
                originalRequestSha256.matches(Regex("[0-9a-f]{64}")) &&
                originalRequestPath.startsWith("/Volumes/Sample Drive/Sample/")
        ) {
            "Attachment admission must preserve all nine original clauses, not invent replacement acceptance"
        }
    }
}
