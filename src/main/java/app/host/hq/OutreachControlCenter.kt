/*
 * Holds outreach intent records split into six lists and derives a total count and a one-line
 * summary of the list sizes, both recomputed on every read.
 */
package app.host.hq

import app.shared.domain.OutreachIntentRecord

data class OutreachControlCenter(
    val planned: List<OutreachIntentRecord>,
    val ready: List<OutreachIntentRecord>,
    val blocked: List<OutreachIntentRecord>,
    val simulated: List<OutreachIntentRecord>,
    val sentOperatorControlled: List<OutreachIntentRecord>,
    val withdrawn: List<OutreachIntentRecord>,
) {
    /**
     * A record present in two lists is counted twice.
     */
    val total: Int
        get() = planned.size + ready.size + blocked.size + simulated.size + sentOperatorControlled.size + withdrawn.size

    /**
     * Sizes 2,1,0,0,0,0 give "planned=2 ready=1 blocked=0 simulated=0 sentOperatorControlled=0
     * withdrawn=0 total=3".
     */
    val summary: String
        get() = "planned=${planned.size} ready=${ready.size} blocked=${blocked.size} simulated=${simulated.size} sentOperatorControlled=${sentOperatorControlled.size} withdrawn=${withdrawn.size} total=$total"
}
