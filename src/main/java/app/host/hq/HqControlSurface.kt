package app.host.hq

/**
 * The single HQ control surface. Pure, context-free composition of the fixed
 * ordered section blocks. The order below IS the required display order:
 * outreach first, then system readiness, executive status, active mission
 * cells, current blockers, authority, freeze, and proposed actions. No field
 * is collapsed, dropped, merged, or reordered by this value object.
 */
data class HqControlSurface(
    val outreachControlCenter: OutreachControlCenter,
    val systemOperationalReadiness: SystemOperationalReadinessView,
    val executiveStatus: ExecutiveStatusView,
    val activeMissionCells: ActiveMissionCellsView,
    val currentBlockers: CurrentBlockersView,
    val authorityState: AuthorityStateView,
    val freezeState: FreezeStateView,
    val proposedActions: ProposedActionsView,
) {
    // A dense status string listing every one of the eight HQ control-surface
    // sections, in canonical order:
    // OUTREACH_CONTROL_CENTER, SYSTEM_OPERATIONAL_READINESS, EXECUTIVE_STATUS,
    // ACTIVE_MISSION_CELLS, CURRENT_BLOCKERS, AUTHORITY_STATE, FREEZE_STATE,
    // PROPOSED_ACTIONS. Pure local composition (reuses the section views).
    fun render(): String = buildString {
        // The header line comes first and every section line ends with a newline, so the output
        // always has nine lines in a fixed order. A reader can split on newlines and rely on each
        // label's position.
        append("HQ_CONTROL_SURFACE").append('\n')
        // Each line reads only the section's summary. A change to any summary changes only its own
        // line, and the label text stays fixed for parsing.
        append("OUTREACH_CONTROL_CENTER: ${outreachControlCenter.summary}").append('\n')
        append("SYSTEM_OPERATIONAL_READINESS: ${systemOperationalReadiness.summary}").append('\n')
        append("EXECUTIVE_STATUS: ${executiveStatus.summary}").append('\n')
        append("ACTIVE_MISSION_CELLS: ${activeMissionCells.summary}").append('\n')
        append("CURRENT_BLOCKERS: ${currentBlockers.summary}").append('\n')
        append("AUTHORITY_STATE: ${authorityState.summary}").append('\n')
        append("FREEZE_STATE: ${freezeState.summary}").append('\n')
        // The trailing newline on the last section is deliberate. Dropping it would change how the
        // final line is delimited compared with the others.
        append("PROPOSED_ACTIONS: ${proposedActions.summary}").append('\n')
    }
}
