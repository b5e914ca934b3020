/*
 * Holds every field of a writer commit request except the review reference and its hash, and
 * checks them all when constructed. from strips the review pair off an existing request.
 * commitRequest adds a given review pair back, so the two calls round-trip.
 */
package app.host.delivery

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryControlPlaneReviewTarget(
    val id: String,
    val operatorId: String,
    val planHash: String,
    val grantId: String,
    val repositoryId: String,
    val worktreeId: String,
    val sessionId: String,
    val pid: Long,
    val startedAt: String,
    val branch: String,
    val expectedHead: String,
    val expectedIndexSha256: String,
    val files: List<DeliveryWriterCommitFileIdentity>,
    val authorityRef: String,
    val authoritySha256: String,
    val message: String,
) {
    /**
     * The branch pattern needs at least two characters after "delivery/": "delivery/ab" passes,
     * "delivery/x" fails. The message check looks for the literal two characters "${".
     */
    init {
        // Rejects malformed ids, hashes, branch names, duplicate file paths and template-like commit messages.
        require(id.matches(Regex("[a-z0-9-]{1,100}")) && pid > 0 && files.isNotEmpty() &&
            files.map(DeliveryWriterCommitFileIdentity::path).distinct().size == files.size &&
            listOf(planHash, expectedIndexSha256, authoritySha256).all{it.matches(Regex("[0-9a-f]{64}"))} &&
            expectedHead.matches(Regex("[0-9a-f]{40}")) && branch.matches(Regex("delivery/[a-z0-9][a-z0-9/-]{1,120}")) &&
            authorityRef.startsWith("Artifacts/Authority/") && "\${" !in message && '`' !in message && message.length <= 2000)
        // Used only as a check: the parsed value is discarded, and a startedAt that is not an
        // ISO-8601 instant throws here.
        Instant.parse(startedAt)
    }

    /**
     * Arguments are positional. reviewRef and reviewSha256 sit between authoritySha256 and
     * message.
     */
    fun commitRequest(reviewRef: String, reviewSha256: String) = DeliveryWriterCommitRequest(
        id,
        operatorId,
        planHash,
        grantId,
        repositoryId,
        worktreeId,
        sessionId,
        pid,
        startedAt,
        branch,
        expectedHead,
        expectedIndexSha256,
        files,
        authorityRef,
        authoritySha256,
        reviewRef,
        reviewSha256,
        message,
    )

    companion object {
        // Goes through the constructor, so the init checks run and a request that breaks them
        // throws instead of converting.
        fun from(request: DeliveryWriterCommitRequest) = DeliveryControlPlaneReviewTarget(
            request.id, request.operatorId, request.planHash, request.grantId, request.repositoryId,
            request.worktreeId, request.sessionId, request.pid, request.startedAt, request.branch,
            request.expectedHead, request.expectedIndexSha256, request.files, request.authorityRef,
            request.authoritySha256, request.message,
        )
    }
}
