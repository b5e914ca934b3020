package app.shared.contracts.http

import app.shared.domain.NettstayShadowModeState
import app.shared.domain.NettstayShadowRun
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Shadow mode state with its latest run. Callers name the run `latest` or `latestReport` and the time `asOf` or `generatedAt`; both spellings land in the same fields. */
@Serializable
class HqNettstayShadowDto private constructor(
    val state: NettstayShadowModeState,
    val latest: NettstayShadowRun?,
    val generatedAt: Instant,
) {
    /**
     * If both latest and latestReport are given, latest wins. generatedAt wins over asOf, and when
     * neither is given the current system time is used.
     */
    constructor(
        state: NettstayShadowModeState,
        latest: NettstayShadowRun? = null,
        latestReport: NettstayShadowRun? = null,
        asOf: Instant? = null,
        generatedAt: Instant? = null,
    ) : this(state, latest ?: latestReport, generatedAt ?: asOf ?: Clock.System.now())
}
