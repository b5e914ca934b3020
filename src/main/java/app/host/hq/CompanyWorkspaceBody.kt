/*
 * Requests the workspace from the service, turning the includeInputs query parameter into its
 * boolean argument.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyWorkspace
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyWorkspacePayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyWorkspace {
    val includeInputs = call.request.queryParameters["includeInputs"] ?: "true"
    // Only the exact strings true and false pass, so "TRUE" or "1" throw, while an absent
    // parameter counts as true.
    if (includeInputs !in setOf("true", "false")) throw IllegalArgumentException("Invalid workspace input option")
    return serviceProvider().workspace(context, call.companyMode(), includeInputs == "true")
}
