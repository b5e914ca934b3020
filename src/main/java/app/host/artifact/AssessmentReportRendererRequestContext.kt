package app.host.artifact

import app.shared.domain.AuthenticatedHuman

/**
 * Who a report call is made for: the caller's authorization, the hosted human when there is one,
 * and whether the call came through the staff route tree.
 */
data class AssessmentReportRendererRequestContext(
    val authorization: String?,
    val human: AuthenticatedHuman? = null,
    val staffReleasedRoute: Boolean = false,
)
