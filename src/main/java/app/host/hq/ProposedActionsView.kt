package app.host.hq

/**
 * Proposed-actions view holding the outreach review packages.
 */
data class ProposedActionsView(
    val proposedOutreach: List<OutreachReviewPackage>,
) {
    /**
     * Recomputed on each read from the current list size, so it can never drift from the list.
     */
    val summary: String
        get() = "proposedOutreach=${proposedOutreach.size}"
}
