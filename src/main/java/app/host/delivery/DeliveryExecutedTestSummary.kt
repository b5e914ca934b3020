/*
 * Holds counts and case names from an executed test run and decides whether they prove an item
 * contract.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryExecutedTestSummary(
    val found: Long,
    val started: Long,
    val succeeded: Long,
    val failed: Long,
    val skipped: Long,
    val aborted: Long,
    val containerFailures: Long,
    val passedCases: List<String>,
    val failures: List<String>,
) {
    /**
     * Skipped tests count toward found but not started; for example, found 10, started 8, skipped
     * 2 and succeeded 8 pass against a minimum of 8.
     */
    fun proves(contract: DeliveryItemContract): Boolean = found > 0 &&
        started >= contract.minimumExecutedTests &&
        succeeded == started &&
        failed == 0L &&
        aborted == 0L &&
        containerFailures == 0L &&
        started + skipped == found &&
        passedCases.containsAll(contract.requiredTestCases)
}
