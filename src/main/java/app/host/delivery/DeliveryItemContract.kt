/*
 * Holds one serializable delivery item, with its scope, acceptance criteria, test commands, model,
 * budget and worker roles, and defaults for most fields; the init block throws
 * IllegalArgumentException at construction for bad test settings.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryItemContract(
    val itemId: String,
    val capabilityId: String,
    val scopePaths: List<String>,
    val outOfScope: List<String>,
    val acceptance: List<AcceptanceCriterion>,
    val testCommands: List<List<String>>,
    val modelId: String,
    val budget: DeliveryBudget = DeliveryBudget(),
    val requiredWorkers: List<WorkerRole> =
        listOf(
            WorkerRole.ARCHITECT,
            WorkerRole.BUILDER,
            WorkerRole.TESTER,
            WorkerRole.EVIDENCE_REVIEWER,
        ),
    val risk: String = "LOW",
    val expectedCardHash: String? = null,
    val minimumExecutedTests: Int = 1,
    val requiredTestCases: List<String> = emptyList(),
) {
    init {
        // Zero, negative values and anything over 10,000 are rejected.
        require(minimumExecutedTests in 1..10_000)
        require(
            requiredTestCases.distinct().size == requiredTestCases.size &&
                requiredTestCases.all {
                    // A name such as "app.host.x.FooTest#run" passes; duplicates fail the distinct
                    // check, and an empty list passes.
                    it.startsWith("app.host.") && it.contains('#') && it.length <= 250
                },
        )
    }
}
