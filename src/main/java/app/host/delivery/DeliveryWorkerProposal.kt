package app.host.delivery

import kotlinx.serialization.Serializable

/** One worker's structured answer: its verdict, findings and, for a builder, source changes. */
@Serializable
data class DeliveryWorkerProposal(
    val role: WorkerRole,
    val summary: String,
    val verdict: String,
    val changes: List<DeliverySourceChange> = emptyList(),
    val findings: List<String> = emptyList(),
) {
    /** Resolves every change against the exact frozen source it names into complete content. */
    internal fun materialize(source: List<DeliverySourceChange>): DeliveryWorkerProposal {
        val originals = source.associateBy { it.path }
        // Both the offered sources and the proposed changes must be unique by path.
        require(originals.size == source.size && changes.map { it.path }.distinct().size == changes.size) {
            "Proposal source identities must be unique"
        }
        // Every change must name an offered source path and is resolved against exactly that
        // source.
        return copy(changes = changes.map { change ->
            change.materialize(requireNotNull(originals[change.path]) { "Proposal names source outside its inputs" })
        })
    }

    /** Changes whose content actually differs from the source they replace. */
    internal fun byteChanges(): List<DeliverySourceChange> =
        changes.filter { it.replacements.isNotEmpty() || it.beforeHash != deliveryHash(it.content) }

    /**
     * The changes an approving builder may apply: complete, unique, and each one a real byte change,
     * since approving unchanged input is invalid.
     */
    internal fun applicableChanges(): List<DeliverySourceChange> {
        require(role == WorkerRole.BUILDER && verdict == "APPROVE") { "Only an approving builder proposal is applicable" }
        // Empty replacements mean each change was already materialized into complete content.
        require(changes.isNotEmpty() && changes.all { it.replacements.isEmpty() } &&
            changes.map { it.path }.distinct().size == changes.size) {
            "An applicable proposal needs unique materialized source changes"
        }
        require(byteChanges() == changes) { "An APPROVE verdict cannot carry unchanged source" }
        return changes
    }
}
