/*
 * Answers a tenant's single-module request by validating the ids, then checking projection
 * availability, before running the read hook and the lookup.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Tenant-plane: one catalogue module for the tenant given in the query.
 * [CustomerModuleProjectionService] supplies the data; without it the route answers 503.
 */
internal suspend fun RoutingContext.respondCustomerModuleDetail(
    customerProjection: CustomerModuleProjectionService?,
    beforeCustomerRead: (String) -> Unit,
) {
    // tenantId comes from the query string and moduleId from the path; if either is missing, the
    // route stops with 400.
    val tenantId = call.request.queryParameters["tenantId"]
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "tenantId is required"),
        )
    val moduleId = call.parameters["moduleId"]
        ?: return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "moduleId is required"),
        )
    if (customerProjection == null) {
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("CUSTOMER_CATALOGUE_UNAVAILABLE", "customer catalogue projection is not wired"),
        )
        return
    }
    // The hook gets the tenant id only after every earlier check passes, and always before the
    // projection is read.
    beforeCustomerRead(tenantId)
    // A null detail from the projection is answered with 404 NOT_FOUND.
    val dto = customerProjection.detail(tenantId, moduleId)
        ?: return call.respond(
            HttpStatusCode.NotFound,
            ErrorResponse("NOT_FOUND", "module not found"),
        )
    call.respond(dto)
}
