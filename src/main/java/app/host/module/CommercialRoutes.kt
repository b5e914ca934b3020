/*
 * Mounts the commercial module HTTP API under /api/modules. The catalogue, offer, bundle, plan,
 * trial, subscription, entitlement and provisioning paths go to handlers that share one
 * CommercialCatalogueService. The catalogue endpoints instead read from an optional customer
 * projection, and the list endpoint calls a hook with the tenant id before reading.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * The projection defaults to null, so catalogue reads answer 503 until it is supplied; the hook
 * defaults to a no-op.
 */
fun Routing.commercialRoutes(
    service: CommercialCatalogueService,
    customerProjection: CustomerModuleProjectionService? = null,
    beforeCustomerRead: (String) -> Unit = {},
): Route = route("/api/modules") {
    route("/catalogue") {
        get {
            val tenantId = call.request.queryParameters["tenantId"]
                ?: return@get call.respond(
                    HttpStatusCode.BadRequest,
                    ErrorResponse("VALIDATION", "tenantId is required"),
                )
            // This is checked after tenantId, so a request without tenantId gets 400 even when no
            // projection is wired.
            val projection = customerProjection
                ?: return@get call.respond(
                    HttpStatusCode.ServiceUnavailable,
                    ErrorResponse("CUSTOMER_CATALOGUE_UNAVAILABLE", "customer catalogue projection is not wired"),
                )
            // The hook runs after both checks and before the lookup, so an exception thrown here
            // stops the read.
            beforeCustomerRead(tenantId)
            // A null result is treated as an unknown tenant and answered with 404.
            val catalogue = projection.catalogue(tenantId)
                ?: return@get call.respond(
                    HttpStatusCode.NotFound,
                    ErrorResponse("NOT_FOUND", "tenant not found"),
                )
            call.respond(catalogue)
        }
        get("{moduleId}") {
            respondCustomerModuleDetail(customerProjection, beforeCustomerRead)
        }
    }
    route("/offers") {
        get { respondListOfOffers(service) }
        post { respondCreateOffer(service) }
    }
    route("/bundles") {
        // A new handler object is built on every request and invoked with the call context.
        get { ListBundlesHandler(service)(this) }
        post { CreateBundleHandler(service)(this) }
    }
    route("/plans") {
        get { ListPlansHandler(service)(this) }
        post { handleCreatePlan(service) }
    }
    route("/enable-free") {
        post { handleEnableFreeModule(service) }
    }
    route("/trials") {
        post { startTrialRoute(service) }
    }
    route("/subscriptions") {
        get { listSubscriptionsRoute(service) }
        // Because this is nested under /subscriptions, the full path is
        // /api/modules/subscriptions/{id}/cancel, and the status route below follows the same
        // pattern.
        route("{id}/cancel") {
            post { cancelSubscriptionRoute(service) }
        }
        route("{id}/status") {
            post { updateSubscriptionStatusRoute(service) }
        }
    }
    route("/entitlement") {
        get { effectiveEntitlementRoute(service) }
    }
    route("/provision") {
        post { handleProvisionSubscription(service) }
    }
}
