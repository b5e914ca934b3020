/*
 * Serializable request for one delivery commit whose init block throws when any field breaks its
 * format rules, so no instance, built directly or decoded, can hold invalid values.
 */
package app.host.delivery

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterCommitRequest(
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
    val reviewRef: String,
    val reviewSha256: String,
    val message: String,
) {
    init {
        require(id.matches(Regex("[a-z0-9-]{1,100}")))
        require(
            listOf(planHash, expectedIndexSha256, authoritySha256, reviewSha256).all {
                it.matches(Regex("[0-9a-f]{64}"))
            },
        )
        require(expectedHead.matches(Regex("[0-9a-f]{40}")))
        require(pid > 0L)
        require(files.isNotEmpty())
        // Each file path may appear only once, because any duplicate makes the distinct list
        // shorter than the list.
        require(files.map { it.path }.distinct().size == files.size)
        require(authorityRef.startsWith("Artifacts/Authority/"))
        require(reviewRef.isNotBlank())
        // After "delivery/" the name needs a lowercase letter or digit plus 1 to 120 more
        // characters, so 2 to 121 in all.
        require(branch.matches(Regex("delivery/[a-z0-9][a-z0-9/-]{1,120}")))
        // The result is discarded; parsing only checks, throwing DateTimeParseException unless
        // startedAt is an ISO-8601 instant.
        Instant.parse(startedAt)
        // The ${"$"} template yields a literal dollar sign, so this forbids backticks and the
        // sequence dollar-brace.
        require(!message.contains("`") && !message.contains("${"$"}{"))
        require(message.length <= 2000)
    }
}
