/*
 * Holds a panel outcome as either an agreed decision or a recorded conflict, for callers to match
 * on.
 */
package app.host.executive

import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveDecision

sealed class PanelSynthesis {
    data class Consensus(val decision: ExecutiveDecision) : PanelSynthesis()
    data class Divergence(val conflict: ExecutiveConflict) : PanelSynthesis()
}
