/*
 * Returns a calendar projection for one tenant after the same tenant validation and access check
 * as the other social routes. The view and date query parameters are parsed leniently, so bad
 * values fall back to defaults instead of causing errors.
 */
package app.host.social

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate

suspend fun RoutingContext.calendarRoute(
    authorizeTenantAccess: (ApplicationCall, String) -> Boolean,
    serviceProvider: () -> EzraSocialPlatformService,
) {
    val tenantId = call.parameters["tenantId"]?.trim()
    if (tenantId.isNullOrBlank()) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "VALIDATION_ERROR", message = "tenantId is required"),
        )
        return
    }
    if (!authorizeTenantAccess(call, tenantId)) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(code = "TENANT_ISOLATION_DENIED", message = "Cross-tenant access denied for tenant $tenantId"),
        )
        return
    }

    // Unknown or missing views fall back to a weekly calendar.
    val view = call.request.queryParameters["view"]
    // valueOf matches enum names exactly, so uppercasing lets "week" match WEEK. Any unknown name
    // throws, and runCatching turns that into WEEK.
    val granularity = runCatching {
        SocialCalendarGranularity.valueOf(view?.uppercase() ?: SocialCalendarGranularity.WEEK.name)
    }.getOrDefault(SocialCalendarGranularity.WEEK)

    // LocalDate.parse expects ISO form such as 2024-03-05, and an unparsable date becomes null,
    // just like an absent one.
    val refDate = call.request.queryParameters["date"]
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    // Without a usable date, the two-argument overload is called, so the service chooses the
    // reference date.
    val projection = if (refDate != null) {
        serviceProvider().calendarProjection(tenantId, granularity, refDate)
    } else {
        serviceProvider().calendarProjection(tenantId, granularity)
    }
    call.respond(projection)
}
