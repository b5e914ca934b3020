package app.host.engineering

/**
 * Canonical Axiom execution modes, passed around as plain string values.
 *
 *   LIVE
 *   SANDBOX
 *   SYNTHETIC_TEST
 */
object AxiomModes {
    /**
     * Values are plain strings, so callers compare by exact, case-sensitive text.
     */
    const val LIVE = "LIVE"
    const val SANDBOX = "SANDBOX"
    const val SYNTHETIC_TEST = "SYNTHETIC_TEST"
}
