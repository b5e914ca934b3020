/*
 * Wraps one scorecard dimension name; getScorecard builds one for each entry of
 * SCORECARD_DIMENSIONS.
 */
package app.host.security

import java.io.Serializable

class SorenScorecardDimensionSummaryDto(
    @JvmField val dimension: String,
) : Serializable
