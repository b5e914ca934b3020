/*
 * Serves a company-operations request. It resolves the caller's company context through the access
 * authorizer, runs companyResponseBlock with the service provider on the IO dispatcher, and
 * replies with the resulting ConductorWorkItem. Each listed failure type is turned into an HTTP
 * status and an ErrorResponse code. Exceptions not listed are not caught here.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ConductorWorkItem
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

internal class CompanyOperatingPostHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) {
    suspend operator fun RoutingContext.invoke() {
        // A null context ends the handler at once, without calling the service or sending anything
        // from this method.
        val context = call.companyContext(accessAuthorizer) ?: return
        try {
            // Service work runs on the IO dispatcher; the result is sent back as a work item.
            val response: ConductorWorkItem = withContext(Dispatchers.IO) {
                companyResponseBlock(serviceProvider, context)
            }
            call.respond(response)
        } catch (error: CompanyOperatingDenied) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", error.message ?: "Authority denied"))
        } catch (error: ConductorPolicyDeniedException) {
            // Unlike the other branches, the error code here comes from the exception itself, so
            // callers see the policy's own code.
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(error.code, error.message ?: "Conductor policy denied"))
        } catch (error: ConductorFakeDoneRejectedException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", error.message ?: "Incomplete delivery evidence"))
        } catch (_: SecretInPromptException) {
            // The reply uses a fixed message and leaves out the exception text, so the rejected
            // material is not echoed back.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (_: SerializationException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (error: CompanyDependencyCycleRejected) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", error.message ?: "Dependency cycle rejected"))
        } catch (error: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"))
        } catch (_: SQLException) {
            // Only a generic warning is logged; the SQL error details are neither logged nor
            // returned.
            call.application.environment.log.warn("Company operating storage is unavailable")
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }
}
