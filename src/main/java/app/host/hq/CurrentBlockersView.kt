/*
 * Combines the blocker lists into a count and a one-line summary, both recomputed on each read.
 */
package app.host.hq

data class CurrentBlockersView(
    val blockingConditions: List<String>,
    val denialReason: String?,
    val hardStops: List<String>,
) {
    /**
     * A present denial counts as one, so two conditions, a denial and no hard stops give 3.
     */
    val total: Int
        get() =
            blockingConditions.size +
                (if (denialReason == null) 0 else 1) +
                hardStops.size

    val summary: String
        get() =
            "total=$total blockingConditions=${blockingConditions.size} " +
                "denial=${if (denialReason == null) "0" else "1"} " +
                "hardStops=${hardStops.size}"
}
