/*
 * Handles a company-operation request from HQ and returns the conductor status snapshot that
 * results. The public responder first resolves the caller's access context. It then runs the
 * private helper on the IO dispatcher, which reads the typed body and passes it to the matching
 * service method. Domain, validation, payload and storage failures are caught in one place and
 * mapped to an HTTP status and a fixed error code. The service is obtained from the provider on
 * each request rather than held by the route.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ConductorStatusSnapshot
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.callid.callId
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/** Responds with the conductor status snapshot for the caller's company, mapping known failures to typed error responses. */
internal suspend fun RoutingContext.respondCompanyOperating(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context means access was not established, so the handler returns here and no service
    // method is called.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Body decoding and service work both run inside withContext. A SerializationException
        // from receive or a SQLException from storage therefore propagates out and reaches the
        // catches below.
        val response = withContext(Dispatchers.IO) { companyOperatingSnapshot(serviceProvider, context) }
        call.respond(response)
    } catch (error: CompanyOperatingDenied) {
        // The status is set before respond so that the ErrorResponse body is sent with this code.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", error.message ?: "Authority denied"))
    } catch (error: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(error.code, error.message ?: "Conductor policy denied"))
    } catch (error: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", error.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (error: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", error.message ?: "Dependency cycle rejected"))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Only a fixed message is logged and returned, so SQLException details never reach the
        // caller.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}

private suspend fun RoutingContext.companyOperatingSnapshot(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): ConductorStatusSnapshot {
    // The provider is invoked once per request, before the body is read.
    val service = serviceProvider()
    // The owner subject comes from the access context, not the payload, and a call id must be
    // present. Each variant maps to one service method, and the two list variants pass only the
    // owner subject.
    return when (val operation = call.receive<CompanyOperationRequestDto>().toModel(context.ownerSubject, call.callId!!)) {
        is CompanyOperationRequest.CreateUnitRun -> service.createUnitRun(operation)
        is CompanyOperationRequest.AssignUnitRun -> service.assignUnitRun(operation)
        is CompanyOperationRequest.AdmitUnitRun -> service.admitUnitRun(operation)
        is CompanyOperationRequest.RecordEvidence -> service.recordEvidence(operation)
        is CompanyOperationRequest.ListUnitRuns -> service.listUnitRuns(operation.ownerSubject)
        is CompanyOperationRequest.ListAttention -> service.listAttention(operation.ownerSubject)
        is CompanyOperationRequest.DecideAttention -> service.decideAttention(operation)
        is CompanyOperationRequest.ExportEvidence -> service.exportEvidence(operation)
    }
}
