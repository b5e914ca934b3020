package app.host.hq

import app.host.executive.ColterOperatingService
import app.host.executive.CompanyOperatingDenied
import app.host.module.controlplane.HttpCpBillingClient
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqBillingDto
import app.shared.contracts.http.HqDirectExecutiveRequest
import app.shared.contracts.http.HqDirectExecutiveResultDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.reflect.typeOf

private suspend fun RoutingContext.handleDirectExecutive(
    accessAuthorizer: HqAccessAuthorizer,
    operatingService: ColterOperatingService,
) {
    val c = requireHqAccess(call, accessAuthorizer) ?: return
    // A missing or null body is raised as a content-transform failure instead of being answered
    // here, leaving the error response to whatever handles that exception.
    val req = call.receiveNullable<HqDirectExecutiveRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<HqDirectExecutiveRequest>())
    if (req.directive.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "directive required"))
        return
    }
    // Tenant-escalation guard — body.tenantId must match the authenticated principal.
    if (req.tenantId != c.tenantId) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("TENANT_ESCALATION", "requested tenant not in principal memberships"))
        return
    }
    // Identity-mismatch guard — body.requestedBy must match the authenticated user.
    if (req.requestedBy.isBlank() || req.requestedBy != c.human.userId) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("IDENTITY_MISMATCH", "requestedBy must match authenticated principal"))
        return
    }
    // One timestamp is taken before the routing check and reused as observedAt, so the result
    // reports when the request was handled rather than when it was serialised.
    val operatedAt = Clock.System.now()
    try {
        // Routing denial is checked only after tenant and identity match, so a caller learns
        // nothing about executive constraints for a tenant or user it does not hold.
        operatingService.requireRoutingAllowed(req.executiveId)
    } catch (denied: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        val authorityMessage = denied.message
        // A denial without a message still answers with fixed text, so the error body never
        // carries a null message.
        val safeMessage = authorityMessage ?: "Executive authority is constrained"
        call.respond(ErrorResponse("EXECUTIVE_CONSTRAINED", safeMessage))
        return
    }
    // The executive id counts as known when nameOf resolves it to something
    // other than the id itself.
    val accepted = operatingService.nameOf(req.executiveId) != req.executiveId
    val result = HqDirectExecutiveResultDto(
        accepted = accepted,
        executiveId = req.executiveId,
        displayName = operatingService.nameOf(req.executiveId),
        paneId = null,
        reason = if (accepted) null else "unknown executive id",
        requiresReview = true,
        tenantRefId = c.tenantId,
        observedAt = operatedAt,
    )
    call.respond(result)
}

/**
 * HQ account/billing read, scoped by the HQ-resolved tenant ref so the
 * caller does not have to pass tenantId in the URL.
 */
private suspend fun RoutingContext.handleBilling(
    accessAuthorizer: HqAccessAuthorizer,
    cpBilling: HttpCpBillingClient?,
) {
    val c = requireHqAccess(call, accessAuthorizer) ?: return
    val tenantId = c.tenantId
    val client = cpBilling
    if (client == null) {
        call.respond(
            HqBillingDto(
                cpConfigured = false,
                observedAt = Clock.System.now(),
            ),
        )
        return
    }
    val view = client.subscriptionView(tenantId)
    // A configured client with no subscription view answers 200 with cpConfigured true and every
    // billing field left at its default.
    if (view == null) {
        call.respond(
            HqBillingDto(
                cpConfigured = true,
                observedAt = Clock.System.now(),
            ),
        )
        return
    }
    call.respond(
        HqBillingDto(
            cpConfigured = true,
            subscriptionId = view.subscriptionId,
            planKey = view.planKey,
            status = view.status?.name,
            currentPeriodEnd = view.currentPeriodEndMillis?.let {
                // The view keeps period end as epoch milliseconds; 1000 becomes one second after
                // the epoch.
                Instant.fromEpochMilliseconds(it)
            },
            activeExecutivePackages = view.activeExecutivePackages,
            activeModules = view.activeModules,
            priceAmountMinor = view.priceAmountMinor,
            priceCurrency = view.priceCurrency,
            priceInterval = view.priceInterval?.name,
            providerCustomerBound = view.providerCustomerBound,
            portalAvailable = view.portalAvailable,
            observedAt = Clock.System.now(),
        ),
    )
}
