/*
 * Completes an OAuth redirect: reads tenant, provider, state, code and error fields from the
 * query, passes them to the service, and returns its outcome with 200 when accepted or 400
 * otherwise.
 */
package app.host.social

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.oauthCallbackRoute(serviceProvider: () -> EzraSocialPlatformService) {
    val tenantId = call.request.queryParameters["tenantId"]?.trim()?.takeIf { it.isNotEmpty() } ?: "tenant-colter-ltd"
    // The provider is upper-cased before lookup, so "facebook" matches; an unknown or absent name
    // falls back to FACEBOOK instead of failing.
    val provider = call.request.queryParameters["provider"]?.uppercase()?.let { runCatching { SocialProviderType.valueOf(it) }.getOrNull() } ?: SocialProviderType.FACEBOOK
    val service = serviceProvider()
    val outcome = service.handleOAuthCallback(
        provider = provider,
        tenantId = tenantId,
        state = call.request.queryParameters["state"]?.trim(),
        code = call.request.queryParameters["code"],
        error = call.request.queryParameters["error"]?.trim(),
        errorDescription = call.request.queryParameters["error_description"],
    )
    call.response.status(if (outcome.accepted) HttpStatusCode.OK else HttpStatusCode.BadRequest)
    call.respond(outcome)
}
