/*
 * Decodes a CompanyConversationCreateRequest from the call with companyRequest, then passes its
 * mode, key, title and objective id, with the caller's access context, to createConversation and
 * returns the created conversation.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.contracts.http.CompanyConversationCreateRequest
import app.shared.domain.CompanyConversation

import io.ktor.server.routing.RoutingContext

suspend inline fun RoutingContext.companyConversationCreate(
    crossinline serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyConversation {
    val request = call.companyRequest<CompanyConversationCreateRequest>()
    // The service is obtained from the provider only after companyRequest has returned, once per
    // call.
    return serviceProvider().createConversation(
        context = context,
        mode = request.dataMode,
        key = request.requestKey,
        title = request.title,
        objectiveId = request.objectiveId,
    )
}
