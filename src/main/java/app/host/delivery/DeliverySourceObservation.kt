/*
 * Records an observed source state and commit, plus optional evidence and problem.
 */
package app.host.delivery

data class DeliverySourceObservation(
    val state: String,
    val commitSha: String,
    val evidenceRefs: List<String> = emptyList(),
    val problem: String? = null,
)
