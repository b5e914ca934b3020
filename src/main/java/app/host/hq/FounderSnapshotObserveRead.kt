/*
 * Holds an observe cycle and snapshot; either may be null.
 */
package app.host.hq

import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot

data class FounderSnapshotObserveRead(
    val cycle: LiveObserveCycle?,
    val snapshot: NettstayObserveSnapshot?,
)
