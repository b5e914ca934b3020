package app.host.executive

import app.shared.domain.ObserveActionClass
import kotlinx.datetime.Instant

/**
 * A request by an executive to perform an action of a given action class.
 */
data class GovernedActionRequest(
    val tenantId: String,
    val executiveId: String,
    val actionClass: ObserveActionClass,
    /** The action the executive is attempting. */
    val attemptedAction: String,
    val correlationId: String,
    val requestedAt: Instant,
)
