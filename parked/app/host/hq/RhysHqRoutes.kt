package app.host.hq

import app.host.commercial.RhysRevenueExecutiveService
import app.host.commercial.RhysRevenueValidationException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

/**
 * serviceProvider is called per request rather than once, so each call gets whatever service
 * instance the provider returns at that moment.
 */
internal fun Routing.hqRhysRoutes(
    serviceProvider: () -> RhysRevenueExecutiveService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    route("/api/hq/rhys") {
        get("/workspace") {
            // Every route returns early on null because requireVerifiedRhysHqContext has already
            // sent the 403 or access failure.
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@get
            respondRhysAction {
                serviceProvider().workspace(
                    tenantId = context.tenantId,
                    actor = context.actor,
                    hasFullMembership = context.membership.isOwner || context.membership.isAdmin,
                )
            }
        }

        get("/catalogue") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@get
            respondRhysAction {
                serviceProvider().catalogue(
                    tenantId = context.tenantId,
                    actor = context.actor,
                )
            }
        }

        get("/observability") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@get
            respondRhysAction {
                serviceProvider().observability(
                    tenantId = context.tenantId,
                    actor = context.actor,
                )
            }
        }

        // Creation routes answer 201 on success; the state-changing updates below keep the default
        // 200.
        post("/accounts") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction(successStatus = HttpStatusCode.Created) {
                serviceProvider().createAccount(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }

        post("/stakeholders") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction(successStatus = HttpStatusCode.Created) {
                serviceProvider().createStakeholder(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }

        post("/leads") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction(successStatus = HttpStatusCode.Created) {
                serviceProvider().createLead(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }

        post("/opportunities") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction(successStatus = HttpStatusCode.Created) {
                serviceProvider().createOpportunity(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }

        post("/opportunities/{opportunityId}/stage") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction {
                serviceProvider().advanceOpportunityStage(
                    context = context.toRequestContext(call),
                    opportunityId = call.parameters["opportunityId"].orEmpty(),
                    request = call.receive(),
                )
            }
        }

        post("/proposals") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction(successStatus = HttpStatusCode.Created) {
                serviceProvider().createProposal(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }

        put("/proposals/{proposalId}/status") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@put
            respondRhysAction {
                serviceProvider().updateProposalStatus(
                    context = context.toRequestContext(call),
                    proposalId = call.parameters["proposalId"].orEmpty(),
                    request = call.receive(),
                )
            }
        }

        put("/actions/{actionId}/status") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@put
            respondRhysAction {
                serviceProvider().updateActionStatus(
                    context = context.toRequestContext(call),
                    actionId = call.parameters["actionId"].orEmpty(),
                    request = call.receive(),
                )
            }
        }

        post("/tools/invoke") {
            val context = requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction {
                serviceProvider().invokeTool(
                    context = context.toRequestContext(call),
                    tool = call.receive(),
                )
            }
        }

        post("/consult") {
            val context =
                requireVerifiedRhysHqContext(accessAuthorizer) ?: return@post
            respondRhysAction {
                serviceProvider().consult(
                    context = context.toRequestContext(call),
                    request = call.receive(),
                )
            }
        }
    }
}

/**
 * Rejects requests whose headers or query params name a tenant or actor other than
 * the one verified by `HqAccessAuthorizer`.
 */
private suspend fun ApplicationCall.requireVerifiedRhysHqContext(
    accessAuthorizer: HqAccessAuthorizer,
): HqAccessContext? {
    // A null from requireHqAccess means that call has already been answered, so this returns
    // without responding again.
    val context = requireHqAccess(accessAuthorizer) ?: return null
    // A header or query value counts as spoofing only when it is non-blank and differs from the
    // verified tenant after trimming; absent, blank or matching values pass, and the first
    // mismatch in this order is the one found.
    val spoofedTenant = listOf(
        request.headers["X-Colter-Tenant"],
        request.headers["X-Colter-Tenant-Id"],
        request.headers["X-Tenant-Id"],
        request.queryParameters["tenantId"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.tenantId }
    // The tenant check runs before the actor check, so a request spoofing both is reported as a
    // tenant denial.
    if (spoofedTenant != null) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_TENANT_DENIED",
                "Caller-supplied tenant authority is never trusted on RHYS routes"))
        return null
    }
    // Actor values are compared against the verified human's user id with the same rule: blank or
    // equal values pass, any other value is rejected.
    val spoofedActor = listOf(
        request.headers["X-Colter-Actor"],
        request.headers["X-Colter-Actor-Id"],
        request.headers["X-Actor-Id"],
        request.queryParameters["actorId"],
    ).firstOrNull { !it.isNullOrBlank() && it.trim() != context.human.userId }
    if (spoofedActor != null) {
        respond(HttpStatusCode.Forbidden, ErrorResponse("SPOOFED_ACTOR_DENIED",
                "Caller-supplied actor identity is never trusted on RHYS routes"))
        return null
    }
    return context
}

private suspend inline fun <reified T : Any> ApplicationCall.respondRhysAction(
    successStatus: HttpStatusCode = HttpStatusCode.OK,
    block: () -> T,
) {
    // block() runs inside respond's argument, so a validation exception thrown while building the
    // result, including from call.receive() in the route lambdas, is caught here and turned into
    // an error response instead of escaping.
    try {
        respond(successStatus, block())
    } catch (ex: RhysRevenueValidationException) {
        // The status comes from the exception itself, so each validation failure can choose its
        // own HTTP code.
        respond(
            HttpStatusCode.fromValue(ex.httpStatus),
            ErrorResponse(code = ex.code, message = ex.message),
        )
    } catch (ex: IllegalArgumentException) {
        respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(code = "RHYS_VALIDATION_ERROR", message = ex.message ?: "Invalid RHYS request"),
        )
    }
}
