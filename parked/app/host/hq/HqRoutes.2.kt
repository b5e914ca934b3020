package app.host.hq

import app.host.executive.ColterOperatingService
import app.host.module.controlplane.HttpCpBillingClient
import app.host.session.ApprovalService
import app.shared.contracts.http.HqDecomposedWorkDto
import app.shared.contracts.http.HqDomainSignalDto
import app.shared.contracts.http.HqExecutiveSelectionDto
import app.shared.contracts.http.HqObjectiveRoutingPlanDto

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Register HQ (BOTAM) API routes under /api/hq.
 */
fun Routing.hqRoutes(
    service: HqReadService,
    accessAuthorizer: HqAccessAuthorizer,
    cpBilling: HttpCpBillingClient? = null,
) {
    // cpBilling may be null. The billing and catalogue handlers receive it as is and must cope
    // with it being absent.
    route("/api/hq") {
        get("/billing", hqBillingRoute(accessAuthorizer, cpBilling))
        get("/catalogue", hqCatalogueRoute(accessAuthorizer, cpBilling))
        get("/home", hqHomeRoute(accessAuthorizer, service))
        get("/team", hqTeamRoute(accessAuthorizer, service))
        get("/approvals", hqApprovalsRoute(accessAuthorizer, service))
        get("/control", hqControlRoute(accessAuthorizer, service))
        get("/work", hqWorkRoute(accessAuthorizer, service))
        get("/decisions", hqDecisionsRoute(accessAuthorizer, service))
        get("/evidence", hqEvidenceRoute(accessAuthorizer, service))
        get("/usage", hqUsageRoute(accessAuthorizer, service))
        get("/integrations", hqIntegrationsRoute(accessAuthorizer, service))
        get("/audit", hqAuditRoute(accessAuthorizer, service))
        get("/reality", hqRealityRoute(accessAuthorizer, service))
        get("/access-scopes", hqAccessScopesRoute(accessAuthorizer, service))
        get("/settings", hqSettingsRoute(accessAuthorizer, service))
        // Executive detail/policy APIs.
        get("/executives/{id}", hqExecutiveRoute(accessAuthorizer, service))
        // Read-only preview of what would change before a real policy save.
        get("/executives/{id}/policy-preview", hqExecutivePolicyPreviewRoute(accessAuthorizer, service))
        // This is the only mutating executive route in the read set. The policy-preview GET above
        // it makes no change.
        post("/executives/{id}/mode", hqExecutiveModeRoute(accessAuthorizer, service))

        get("/readiness", hqReadinessRoute(accessAuthorizer, service))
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
    // This shares the /api/hq prefix with hqRoutes. Both route sets live under one path tree but
    // can be installed separately, so no path here may repeat one in hqRoutes.
    route("/api/hq") {
        post("/objectives", hqObjectivesRoute(accessAuthorizer, operatingService))
        post("/direct", hqDirectRoute(accessAuthorizer, operatingService))
    }
}

// ── Routing DTO mapper ──

private fun ColterOperatingService.RoutingPlan.toDto(
    operating: ColterOperatingService,
): HqObjectiveRoutingPlanDto {
    // Enum classifications are sent as their names, so renaming an enum constant changes the API
    // output. A domain with no matched terms gets an empty list instead of null.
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
            // When an executive id has no entry in perExecutive, it is still listed with score 0
            // and no reasons rather than being dropped, so the lead and every contributor always
            // appear in the selection.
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
    // Literal paths such as /open must stay registered before the {id} routes; otherwise "open"
    // could be captured as an approval id.
    route("/api/approvals") {
        // Literal paths register before the {id} param routes.
        get("/open") {
            // requireHqAccess yields null when access is refused, and the handler returns right
            // away so nothing is listed. The same authorizer guards the HQ read and command
            // routes.
            requireHqAccess(call, accessAuthorizer) ?: return@get
            call.respond(approvalService.listOpen())
        }
        get("/{id}", hqApprovalDetailRoute(accessAuthorizer, approvalService))
        // Decide and expire are both POST routes and share the access check used by the other HQ
        // routes.
        post("/{id}/decide", hqApprovalDecideRoute(accessAuthorizer, approvalService))
        post("/{id}/expire", hqApprovalExpireRoute(accessAuthorizer, approvalService))
    }
}

// Maps an approval error code to the HTTP status returned for it.
private fun hostedApprovalStatusFor(code: String): HttpStatusCode = when (code) {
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
