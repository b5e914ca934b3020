package app.host.delivery

import java.nio.file.Path
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable data class DeliveryOperationPolicy(
    val id: String,
    val operatorId: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val worktreeRoot: String,
    val cardHashes: Map<String, String>,
    // Optional when decoding; encoded only when present.
    @EncodeDefault(EncodeDefault.Mode.NEVER) val selectedCheckout: DeliverySelectedCheckout? = null,
) {
    init {
        // The id must match this pattern in full, so a leading or trailing character outside it
        // fails construction; the suffix is 8 to 80 lowercase letters, digits or hyphens.
        require(Regex("conductor-operation-[a-z0-9-]{8,80}").matches(id) && operatorId.isNotBlank())
        require(authorisationRef.startsWith("Artifacts/Authority/") &&
            Regex("[0-9a-f]{64}").matches(authorisationSha256))
        // An empty card map is rejected, and every key must look like COL-… with a 64-digit
        // lowercase hex hash.
        require(cardHashes.isNotEmpty() && cardHashes.all { (item, hash) ->
            Regex("COL-[A-Z0-9_-]+").matches(item) && Regex("[0-9a-f]{64}").matches(hash)
        })
    }
    fun worktree(branch: String): Path {
        // A selected checkout supplies its own worktree; otherwise one is
        // derived from the operation id and branch.
        selectedCheckout?.let { return Path.of(it.worktree) }
        // Only the first 24 characters of the hash of "id:branch" name the directory, so each id
        // and branch pair maps to one stable path.
        return Path.of(worktreeRoot).resolve("delivery-${deliveryHash("$id:$branch").take(24)}")
    }
}
