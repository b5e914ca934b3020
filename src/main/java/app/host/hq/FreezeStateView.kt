/*
 * Pairs an optional outreach freeze record with the kill switch state and derives a frozen flag
 * plus a one-line text summary.
 */
package app.host.hq

import app.shared.domain.ExternalOutreachFreezeRecord
import app.shared.domain.KillSwitchState

data class FreezeStateView(
    val externalOutreachFreeze: ExternalOutreachFreezeRecord?,
    val killSwitches: KillSwitchState,
) {
    /**
     * A missing record counts as not frozen.
     */
    val outreachFrozen: Boolean get() = externalOutreachFreeze?.isActive ?: false

    val summary: String
        get() = "outreachFreeze=${if (outreachFrozen) "ACTIVE" else "NONE"} " +
            "engagedKillSwitches=${killSwitches.engaged.joinToString(",") { it.name }}"
}
