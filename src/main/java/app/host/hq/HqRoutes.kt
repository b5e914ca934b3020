/*
 * Registers the HQ HTTP API on Ktor routing: read routes under /api/hq, command routes, and
 * approval governance routes under /api/approvals. Every handler shown here first calls
 * requireHqAccess and stops when it yields null. Otherwise the handler uses the returned context's
 * tenantId and human. The direct-executive command checks its JSON body against that principal and
 * asks ColterOperatingService whether routing is allowed before it reports a result. The billing
 * read falls back to partial DTOs when the control-plane client or subscription is absent. A
 * mapper flattens a RoutingPlan into its DTO, and a helper turns approval error codes into HTTP
 * statuses.
 */
package app.host.hq

import app.host.executive.ColterOperatingService
import app.host.executive.CompanyOperatingDenied
import app.host.module.controlplane.HttpCpBillingClient
import app.host.session.ApprovalService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqBillingDto
import app.shared.contracts.http.HqDecomposedWorkDto
import app.shared.contracts.http.HqDirectExecutiveRequest
import app.shared.contracts.http.HqDirectExecutiveResultDto
import app.shared.contracts.http.HqDomainSignalDto
import app.shared.contracts.http.HqExecutiveSelectionDto
import app.shared.contracts.http.HqObjectiveRoutingPlanDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.reflect.typeOf

/**
 * The checks run in a fixed order: access, body decode, blank directive (400), tenant mismatch
 * (403), requester mismatch (403), then the operating-service denial (403). Only a request that
 * passes all of them gets a result DTO. The handler only reports acceptance. That DTO always
 * carries requiresReview = true and a null paneId.
 */
private suspend fun RoutingContext.handleDirectExecutive(
    accessAuthorizer: HqAccessAuthorizer,
    operatingService: ColterOperatingService,
) {
    val c = requireHqAccess(call, accessAuthorizer) ?: return
    // A missing or null body is raised as the same exception a body that fails to decode would
    // produce, so both cases share whatever error handling is installed for it.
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
    // The timestamp is taken before the routing check, so observedAt marks when the request was
    // evaluated, not when the response was built.
    val operatedAt = Clock.System.now()
    try {
        operatingService.requireRoutingAllowed(req.executiveId)
    } catch (denied: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        // CompanyOperatingDenied may carry no message, so a fixed fallback text keeps the error
        // body non-null.
        val authorityMessage = denied.message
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
    // The tenant comes from the authenticated context, so callers cannot read another tenant's
    // billing by changing a parameter.
    val c = requireHqAccess(call, accessAuthorizer) ?: return
    val tenantId = c.tenantId
    val client = cpBilling
    // With no control-plane client, only cpConfigured = false and observedAt are set, and every
    // subscription field keeps its DTO default.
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
    // A configured client that returns no view yields cpConfigured = true with no subscription
    // details. Clients can tell "no subscription" apart from "billing not wired".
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
                // The control plane sends the period end as epoch milliseconds. A null value stays
                // null instead of becoming an Instant.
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

/**
 * Register HQ (BOTAM) API routes under /api/hq.
 */
fun Routing.hqRoutes(
    service: HqReadService,
    accessAuthorizer: HqAccessAuthorizer,
    cpBilling: HttpCpBillingClient? = null,
) {
    // Each handler object is built fresh for every request from the captured dependencies and then
    // invoked with the routing context.
    route("/api/hq") {
        get("/billing") { handleBilling(accessAuthorizer, cpBilling) }
        get("/catalogue") { CatalogueRouteHandler(accessAuthorizer, cpBilling)(this) }
        get("/home") { HomeRouteHandler(accessAuthorizer, service)(this) }
        get("/team") { TeamRouteHandler(accessAuthorizer, service)(this) }
        get("/approvals") { ApprovalsRouteHandler(accessAuthorizer, service)(this) }
        get("/control") { ControlRouteHandler(accessAuthorizer, service)(this) }
        get("/work") { hqWork(accessAuthorizer, service) }
        get("/decisions") { hqDecisions(accessAuthorizer, service) }
        get("/evidence") { hqEvidence(accessAuthorizer, service) }
        get("/usage") { HqUsageRoute(accessAuthorizer, service)(this) }
        get("/integrations") { HqIntegrationsRoute(accessAuthorizer, service)(this) }
        get("/audit") { HqAuditRoute(accessAuthorizer, service)(this) }
        get("/reality") { HqRealitySnapshotRoute(accessAuthorizer, service)(this) }
        get("/access-scopes") { HqExecutiveAccessScopesRoute(accessAuthorizer, service)(this) }
        // These helpers register their own paths inside this /api/hq route block.
        hqSettingsRoute(accessAuthorizer, service)
        // Executive detail/policy APIs.
        hqExecutiveDetailRoute(accessAuthorizer, service)
        // Read-only preview of what would change before a real policy save.
        hqPolicyPreviewRoute(accessAuthorizer, service)
        hqExecutiveModeRoute(accessAuthorizer, service)
        get("/readiness") {
            // This uses the extension form of requireHqAccess. Returning from the get block ends
            // the request when access is refused.
            val context = call.requireHqAccess(accessAuthorizer) ?: return@get
            call.respond(service.readiness(context.human, context.tenantId))
        }
    }
}

/**
 * BOTAM mutation routes — separated from [hqRoutes] so the command-issuance
 * side can be registered independently. Access goes through the same
 * [HqAccessAuthorizer] as the read APIs.
 */
fun Routing.hqCommandRoutes(
    operatingService: ColterOperatingService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    route("/api/hq") {
        // The objectives command shares the authorizer and operating service with the
        // direct-executive route below.
        post("/objectives") { HqCommandRouteHandler(accessAuthorizer, operatingService)(this) }
        post("/direct") { handleDirectExecutive(accessAuthorizer, operatingService) }
    }
}

// ── Routing DTO mapper ──

internal fun ColterOperatingService.RoutingPlan.toDto(
    operating: ColterOperatingService,
): HqObjectiveRoutingPlanDto {
    // Signals pair each domain's count with its matched terms, using an empty list when none were
    // recorded. The selection list puts the lead first, then the contributors in order, each
    // labelled with its role. An executive missing from perExecutive gets score 0 and no reasons.
    return HqObjectiveRoutingPlanDto(
        objectiveId = objectiveId,
        title = title,
        scope = classification.scope.name,
        priority = classification.priority.name,
        budgetClass = classification.budgetClass.name,
        riskClass = classification.riskClass.name,
        lead = selection.lead,
        contributors = selection.contributors,
        signals = classification.signals.map { (domain, count) ->
            HqDomainSignalDto(domain = domain, signalCount = count,
                matchedTerms = classification.matchedTerms[domain] ?: emptyList())
        },
        selection = (listOf(selection.lead to "lead") +
            selection.contributors.map { it to "contributor" }).map { (executiveId, role) ->
            val (score, reasons) = selection.perExecutive[executiveId] ?: (0 to emptyList())
            // Name and domain are resolved through the operating service at mapping time, not read
            // from the plan.
            HqExecutiveSelectionDto(executiveId = executiveId,
                executiveName = operating.nameOf(executiveId),
                domain = operating.roleOf(executiveId),
                role = role, score = score,
                reasons = reasons)
        },
        decomposition = decomposition.map { d ->
            HqDecomposedWorkDto(executiveId = d.executiveId,
                executiveName = operating.nameOf(d.executiveId),
                title = d.title, kind = d.kind.name,
                priority = d.priority, workItemId = d.workItemId)
        },
        createdAt = createdAt,
    )
}

// ── Hosted tenant approval governance ──

fun Routing.hostedApprovalGovernanceRoutes(
    approvalService: ApprovalService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    route("/api/approvals") {
        // Literal paths register before the {id} param routes.
        get("/open") {
            // The access context is discarded here, so it serves only as a gate before listing
            // open approvals.
            requireHqAccess(call, accessAuthorizer) ?: return@get
            call.respond(approvalService.listOpen())
        }
        get("/{id}") { hostedApprovalGet(accessAuthorizer, approvalService) }
        // Decide and expire are POST mutations on one approval id. They share the same HQ access
        // check as the reads.
        post("/{id}/decide") { hostedApprovalDecide(accessAuthorizer, approvalService) }
        post("/{id}/expire") { hostedApprovalExpire(accessAuthorizer, approvalService) }
    }
}

// Maps an approval error code to the HTTP status returned for it.
internal fun hostedApprovalStatusFor(code: String): HttpStatusCode = when (code) {
    "FORBIDDEN",
    "DENIED",
        -> HttpStatusCode.Forbidden
    "VALIDATION" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "ALREADY_DECIDED",
    "EXPIRED",
    "CONFLICT",
        -> HttpStatusCode.Conflict
    else -> HttpStatusCode.BadRequest
}
