/*
 * Holds a serializable plan of writer turns and rejects, when constructed, any instance that
 * breaks its format rules. A null or non-null assessmentSuccessor decides which turn rules apply,
 * and the optional toolchain pair is checked last.
 */
package app.host.delivery

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * With EncodeDefault set to NEVER, a null assessmentSuccessor is left out of the encoded output.
 */
@Serializable
data class DeliveryWriterPlan(
    val id: String,
    val operatorId: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val repositoryId: String,
    val worktreeId: String,
    val previousSessionId: String?,
    val startingBranch: String,
    val startingCommit: String,
    val turns: List<DeliveryWriterTurn>,
    val toolchainRef: String? = null,
    val toolchainSha256: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val assessmentSuccessor: DeliveryAssessmentSuccessor? = null,
) {
    init {
        // Because matches is anchored to the whole string, the digest must be exactly 64 and the
        // commit exactly 40 lowercase hex characters. A failed require throws
        // IllegalArgumentException.
        require(
            id.matches(Regex("[a-z0-9-]{1,100}")) &&
                authorisationRef.startsWith("Artifacts/Authority/") &&
                authorisationSha256.matches(Regex("[0-9a-f]{64}")) &&
                startingCommit.matches(Regex("[0-9a-f]{40}")) &&
                startingBranch.startsWith("delivery/")
        )
        // Comparing against ORDER as a list fixes both the order and the count of turns. The
        // distinct checks need exactly three different session ids, pids and branches.
        if (assessmentSuccessor == null) {
            // A regular plan runs one turn per workstream, each in its own session, process and branch.
            require(
                turns.map(DeliveryWriterTurn::workstream) == DeliveryWriterTurn.ORDER &&
                    turns.all { it.assessmentItemId == null } &&
                    turns.map(DeliveryWriterTurn::sessionId).distinct().size == 3 &&
                    turns.map(DeliveryWriterTurn::pid).distinct().size == 3 &&
                    turns.map(DeliveryWriterTurn::branch).distinct().size == 3
            )
        } else {
            // A successor plan continues from a previous session with a single fresh turn.
            require(turns.size == 1 && previousSessionId != null)
            DeliveryAssessmentTaskPolicy.requireTurn(turns.single())
            require(
                turns.single().sessionId != previousSessionId &&
                    turns.single().branch != startingBranch,
            )
        }
        // The toolchain reference and its hash are either both absent or both valid.
        if (toolchainRef != null || toolchainSha256 != null) {
            // If only one of the pair is set, the other's safe call gives null, and null == true
            // is false, so the check fails.
            require(
                toolchainRef?.startsWith("Artifacts/Authority/") == true &&
                    toolchainSha256?.matches(Regex("[0-9a-f]{64}")) == true,
            )
        }
    }
}
