/*
 * Builds the HQ control surface from state the caller has already loaded; nothing is read or
 * written here. Most inputs are wrapped in their section view types, and the outreach center and
 * blockers view pass straight through. The proposed-actions section is derived from the outreach
 * center's planned items.
 */
package app.host.hq

import app.shared.domain.EffectiveAuthorityState
import app.shared.domain.ExternalOutreachFreezeRecord
import app.shared.domain.KillSwitchState
import app.shared.domain.MissionCell
import app.shared.domain.Prospect
import app.shared.domain.SystemOperationalReadinessMatrix

/** Pure composition of the fixed ordered HQ control surface. */
object HqControlSurfaceComposer {
    /**
     * Proposed actions keep only the planned outreach items whose wouldSendIfEnabled is true, each
     * mapped to a review package in planned order. For example, three planned items of which one
     * would send give one proposed action.
     */
    fun compose(
        outreachControlCenter: OutreachControlCenter,
        systemOperationalReadiness: SystemOperationalReadinessMatrix,
        executiveStatus: List<ExecutiveInstanceSummary>,
        activeMissionCells: List<MissionCell>,
        currentBlockers: CurrentBlockersView,
        authorityState: EffectiveAuthorityState,
        freezeState: Pair<ExternalOutreachFreezeRecord, KillSwitchState>,
        prospects: List<Prospect>,
    ): HqControlSurface = HqControlSurface(
        outreachControlCenter = outreachControlCenter,
        systemOperationalReadiness = SystemOperationalReadinessView(systemOperationalReadiness),
        executiveStatus = ExecutiveStatusView(executiveStatus),
        activeMissionCells = ActiveMissionCellsView(activeMissionCells),
        currentBlockers = currentBlockers,
        authorityState = AuthorityStateView(authorityState),
        freezeState = FreezeStateView(freezeState.first, freezeState.second),
        proposedActions = ProposedActionsView(
            outreachControlCenter.planned
                .filter { it.wouldSendIfEnabled }
                .map { OutreachReviewPackage.from(it) },
        ),
    )
}
