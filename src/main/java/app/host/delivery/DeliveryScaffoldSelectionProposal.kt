/*
 * Builds a worker proposal from a builder's picks among frozen scaffold sources, checking each
 * pick's path and hashes against the scaffold and then having the runtime recheck the finished
 * proposal.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryScaffoldSelectionProposal(
    val role: WorkerRole,
    val summary: String,
    val verdict: String,
    val sourceSelections: List<DeliveryContributedSourceSelection>,
    val findings: List<String> = emptyList()
) {
    fun sourceProposal(scaffold: List<DeliverySourceChange>): DeliveryWorkerProposal {
        // Paths must be unique in both lists, since associateBy below keeps only the last entry
        // per path.
        require(role == WorkerRole.BUILDER &&
            scaffold.isNotEmpty() &&
            scaffold.map { it.path }.distinct().size == scaffold.size &&
            sourceSelections.map { it.path }.distinct().size == sourceSelections.size) {
            "Contributed source selection requires unique bounded builder identities"
        }
        val sources = scaffold.associateBy { it.path }
        val changes = sourceSelections.map { selected ->
            val original = requireNotNull(sources[selected.path]) {
                "Selected source is outside the frozen contribution"
            }
            // Accepts only new files whose selected hash matches the scaffold content.
            require(selected.beforeHash == "MISSING" &&
                original.beforeHash == selected.beforeHash &&
                selected.sha256 == deliveryHash(original.content)) {
                "Selected contribution source identity differs"
            }
            original
        }
        // Changes follow selection order, not scaffold order.
        return DeliveryWorkerProposal(role, summary, verdict, changes, findings)
            .also { DeliveryWorkerRuntime.requireScaffoldSelection(it, scaffold) }
    }
}
