/*
 * Holds the body of a financial development analysis call: a brief-service request paired with the
 * revision the caller expects to act on.
 */
package app.host.conversation

import app.host.commercial.CalderDevelopmentBriefService
import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentAnalyzeRequest(
    val expectedRevision: Long,
    val request: CalderDevelopmentBriefService.Request,
)
