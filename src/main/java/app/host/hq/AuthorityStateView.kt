package app.host.hq

import app.shared.domain.EffectiveAuthorityState

/** Simple read-only view of an effective authority state. */
data class AuthorityStateView(
    val effectiveState: EffectiveAuthorityState
) {
    /** The effective state's own description. */
    val summary: String
        get() = effectiveState.describe()
}
