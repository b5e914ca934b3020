package app.shared.domain

/** Outcome of an operating-mode change: the new policy to store, or a coded rejection. */
sealed class ModeTransitionResult {
    data class Authorised(val policy: ExecutiveOperatingModePolicy) : ModeTransitionResult()

    data class Rejected(val reasonCode: String, val detail: String) : ModeTransitionResult()
}
