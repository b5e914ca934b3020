package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.agent.AgentService
import app.host.executive.ExecutiveService
import app.host.executive.ModelRoutingService
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import java.util.Locale

// Fetches the agent store catalogue from the control plane, enriches it for the caller's
// surface and responds with the catalogue or with the control plane error.
private suspend fun ApplicationCall.respondEnrichedAgentStoreCatalogue(
    coordinator: AccountAuthCoordinator,
    controlPlaneSuffix: String,
    executiveServiceProvider: () -> ExecutiveService,
    agentServiceProvider: () -> AgentService,
    modelRoutingService: ModelRoutingService,
    commerciallyActivatedProductIds: Set<String>,
) {
    // Set before the caller check so that every outcome, rejections and errors included, is marked
    // uncacheable.
    response.header(HttpHeaders.CacheControl, "no-store")
    val caller = requireVerifiedStoreCaller(this, coordinator) ?: return
    // devicePlatform takes precedence over surface, and PORTAL_WEB is the default. Locale.ROOT
    // keeps case folding independent of the server locale, so " ios " becomes "IOS".
    val requestedSurface = (
        request.queryParameters["devicePlatform"]
            ?: request.queryParameters["surface"]
            ?: "PORTAL_WEB"
        ).trim().uppercase(Locale.ROOT)
    val controlPlane = forwardAgentStoreControlPlaneRequest(
        coordinator = coordinator,
        method = AgentStoreProxyMethod.GET,
        suffix = "/tenants/${caller.workspace.tenantId}/agent-store/$controlPlaneSuffix",
        caller = caller.hostedCaller,
        correlationId = agentStoreCorrelationId(this),
    )
    when (controlPlane) {
        is AccountAuthControlPlaneResult.Failure -> {
            response.status(HttpStatusCode.fromValue(controlPlane.status))
            respond(ErrorResponse(code = controlPlane.code, message = controlPlane.message))
            return
        }
        is AccountAuthControlPlaneResult.Success -> {
            val responseResult = controlPlane.value
            // A transport-level success can still carry a non-2xx reply. Its error body is parsed
            // and its status is passed through to the caller.
            if (responseResult.status !in 200..299) {
                val failure = parseControlPlaneError(responseResult)
                response.status(HttpStatusCode.fromValue(failure.status))
                respond(ErrorResponse(code = failure.code, message = failure.message))
                return
            }
            val enriched = buildEnrichedCatalogueResponse(
                remote = responseResult.body,
                caller = caller,
                requestedSurface = requestedSurface,
                executiveService = executiveServiceProvider(),
                agentService = agentServiceProvider(),
                modelRoutingService = modelRoutingService,
                commerciallyActivatedProductIds = commerciallyActivatedProductIds,
            )
            // A null enrichment result is answered with 502 and the remote catalogue is not
            // forwarded.
            if (enriched == null) {
                response.status(HttpStatusCode.BadGateway)
                respond(
                    ErrorResponse(
                        code = "CONTROL_PLANE_UNSAFE_RESPONSE",
                        message = "Control Plane returned an unsafe agent store catalogue",
                    ),
                )
                return
            }
            response.status(HttpStatusCode.OK)
            respond(enriched)
            return
        }
    }
}
