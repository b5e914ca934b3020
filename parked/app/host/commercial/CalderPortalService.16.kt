package app.host.commercial

import kotlinx.serialization.Serializable

// This file shows part of the class CalderPortalService, the save-analysis request DTO nested in it.
// Members used here but declared in other parts:
//   class CalderFinancialContextDto
class CalderPortalService(
    private val runtime: CalderPortalRuntime,
) {

    private val rateLimiter = InMemoryRateLimiter()

    /**
     * Every field defaults to null, so a request body omitting title, focusQuestion or context
     * still deserializes instead of failing.
     */
    @Serializable
    data class CalderSaveAnalysisRequestDto(
        val title: String? = null,
        val focusQuestion: String? = null,
        val context: CalderFinancialContextDto? = null,
    )

}
