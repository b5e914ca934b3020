/*
 * Serializable refresh request: omitted fields decode to saving the analysis with no title.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroRefreshForecastRequestDto(
    val refreshSavedAnalysis: Boolean = true,
    val analysisTitle: String? = null,
)
