/*
 * Describes a serializable request to cancel a waiting delivery checkout continuation; the init
 * block validates every field, so any instance that exists has passed these format checks.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCheckoutCancellationRequest(
    val id: String,
    val operatorId: String,
    val authorityRef: String,
    val authoritySha256: String,
    val continuationRequestRef: String,
    val continuationRequestSha256: String,
    val continuationOperationId: String,
    val waiterId: String,
    val waiterSequence: Long,
    val repository: String,
    val nextSafeAction: String,
    val expectedPhase: String = "WAITING",
    val expectedOwnerPid: Long? = null,
    val expectedOwnerStartedAt: String? = null,
    val expectedNonce: String? = null
) {
    /**
     * Each require throws IllegalArgumentException on failure, so an invalid request, including
     * one being deserialized, is never constructed.
     */
    init {
        require(id.matches(Regex("[a-z0-9-]{1,100}")))
        require(operatorId.isNotBlank())
        require(authorityRef.startsWith("Artifacts/Authority/"))
        require(continuationRequestRef.startsWith("Artifacts/"))
        // For example, "conductor-operation-abcd1234" passes because its suffix needs 8 to 80
        // lowercase letters, digits or hyphens.
        require(continuationOperationId.matches(Regex("conductor-operation-[a-z0-9-]{8,80}")))
        require(
            listOf(authoritySha256, continuationRequestSha256).all {
                // Both hashes must be exactly 64 lowercase hex characters, so uppercase hex is
                // rejected.
                it.matches(Regex("[0-9a-f]{64}"))
            }
        )
        require(waiterId.matches(Regex("[A-Za-z0-9:-]{1,160}")))
        require(waiterSequence > 0L)
        require(repository in COLTER_CANONICAL_REPOSITORIES)
        require(nextSafeAction.isNotBlank())
        // Only the default phase is accepted, and all three owner fields must remain null.
        require(expectedPhase == "WAITING")
        require(
            expectedOwnerPid == null &&
                expectedOwnerStartedAt == null &&
                expectedNonce == null
        )
    }
}
