/*
 * Holds the table of allowed decision-state moves and answers whether a single move from one state
 * to another is allowed.
 */
package app.shared.domain

/** Legal decision-state moves; SUPERSEDED and RETIRED are terminal. */
object DecisionTransitions {
    /**
     * Every DecisionState has an entry here, so getValue never throws; a move is allowed only when
     * its target is listed. For example, DRAFT may go to AWAITING_APPROVAL or RETIRED but not
     * straight to APPROVED, and REJECTED may return to DRAFT.
     */
    private val legal: Map<DecisionState, Set<DecisionState>> = mapOf(
        DecisionState.DRAFT to setOf(DecisionState.AWAITING_APPROVAL, DecisionState.RETIRED),
        DecisionState.AWAITING_APPROVAL to setOf(DecisionState.APPROVED, DecisionState.REJECTED, DecisionState.DRAFT),
        DecisionState.APPROVED to setOf(DecisionState.ACTIVE, DecisionState.SUPERSEDED, DecisionState.RETIRED),
        DecisionState.ACTIVE to setOf(DecisionState.VERIFIED, DecisionState.SUPERSEDED, DecisionState.RETIRED),
        DecisionState.VERIFIED to setOf(DecisionState.SUPERSEDED, DecisionState.RETIRED),
        DecisionState.REJECTED to setOf(DecisionState.DRAFT, DecisionState.RETIRED),
        DecisionState.SUPERSEDED to emptySet(),
        DecisionState.RETIRED to emptySet(),
    )

    /**
     * Looks up the source state's allowed targets; a same-state move such as APPROVED to APPROVED
     * returns false because no state lists itself.
     */
    fun isLegal(from: DecisionState, to: DecisionState): Boolean = to in legal.getValue(from)
}
