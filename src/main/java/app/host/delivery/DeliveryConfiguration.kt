package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * The governed Mission/config.json: operational root, canonical repository and remote, ratified
 * intent, authority, item contracts, board and connection bindings, and the active operation.
 */
@Serializable
data class DeliveryConfiguration(
    val operationalRoot: String,
    val repositoryPath: String,
    val repositoryName: String,
    val authorisedRemoteUrl: String,
    val boardId: String,
    val boardShortLink: String,
    val intent: ProductIntent,
    val authority: DeliveryAuthority,
    val contracts: List<DeliveryItemContract> = emptyList(),
    val excludedPaths: List<String> = emptyList(),
    val readOnlyContextHashes: Map<String, Map<String, String>> = emptyMap(),
    val requiredCiWorkflows: List<String> = emptyList(),
    val scheduleIntervalMs: Long = 300_000,
    val trelloConnectionId: String? = null,
    val githubConnectionId: String? = null,
    val operationPolicy: DeliveryOperationPolicy? = null,
) {
    /** The contract registered for the item, or null; duplicate item ids count as none. */
    fun activeContract(itemId: String): DeliveryItemContract? = contracts.singleOrNull { it.itemId == itemId }

    /**
     * A run belongs to this execution when its worktree is the one this configuration would compile
     * for its branch; under an operation the item's card hash must also be the one it admitted.
     */
    fun ownsExecution(run: DeliveryRun): Boolean {
        // Without an operation, the run's worktree text is compared unnormalised against the
        // configured repository's normalised absolute path, so only that exact path form matches.
        val policy = operationPolicy
            ?: return Path.of(run.mission.worktree) == Path.of(repositoryPath).toAbsolutePath().normalize()
        // The worktree is compared as text, so it must equal the policy's compiled path string
        // exactly, not merely name the same directory.
        return policy.cardHashes[run.mission.itemId] == run.mission.cardHash &&
            run.mission.worktree == policy.worktree(run.mission.branch).toString()
    }
}
