/*
 * Serializable forecast categories, from committed through unqualified, plus closed-won and
 * omitted-terminal buckets.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysForecastCategory {
    COMMITTED,
    BEST_CASE,
    PIPELINE,
    UNQUALIFIED,
    CLOSED_WON,
    OMITTED_TERMINAL,
}
