package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.model.ssrf.SsrfGuard
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderRepository
import app.host.security.SecureCredentialStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.net.URI

/**
 * Provider management REST API: GET/POST /api/providers, POST /api/providers/{id}/test and
 * /refresh, PATCH /api/providers/{id}/enabled, DELETE /api/providers/{id}. Development providers
 * are refused unless the application channel allows them.
 */
fun Routing.providerRoutes(
    registry: ModelRegistry,
    providers: ProviderRepository,
    credentials: SecureCredentialStore,
    broadcaster: RealtimeBroadcaster,
    ssrfGuard: SsrfGuard,
    providerActions: ProviderActionRepository = registry.providerActions,
    allowDevelopmentProviders: Boolean = false,
): Route =
    route("/api/providers") {
        get { call.respond(providers.listProviders()) }
        post { configureProviderRoute(allowDevelopmentProviders, credentials, ssrfGuard, providerActions, broadcaster) }
        post("{id}/test") { testProviderRoute(registry) }
        post("{id}/refresh") { refreshProviderRoute(registry) }
        patch("{id}/enabled") { setProviderEnabled(registry) }
        delete("{id}") { removeProvider(registry, credentials, providerActions) }
    }

/** HTTP status of a model-management failure code; unknown codes are 500. */
fun statusForModelManagementAction(code: String): HttpStatusCode = when (code) {
    "VALIDATION", "DEVELOPMENT_MODE_DISABLED", "SSRF_REJECTED" -> HttpStatusCode.BadRequest
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "IDEMPOTENCY_CONFLICT", "STATE_CONFLICT", "ACTION_IN_PROGRESS", "ASSIGNED" -> HttpStatusCode.Conflict
    "PROVIDER_UNAVAILABLE" -> HttpStatusCode.BadGateway
    "UNAVAILABLE", "SECURE_CREDENTIAL_STORE_UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.InternalServerError
}

/**
 * The extension and the top-level function would both compile to a static
 * statusForModelManagementAction(String), so this one is renamed on the JVM.
 */
@JvmName("statusOfModelManagementCode")
fun String.statusForModelManagementAction(): HttpStatusCode = statusForModelManagementAction(this)

/** xAI is only reached at its official endpoint: an absent endpoint or that endpoint gives it, anything else null. */
fun canonicalXaiEndpoint(requested: String?): String? =
    if (requested == null || sameEndpoint(requested, XAI_ENDPOINT)) XAI_ENDPOINT else null

/** Anthropic is only reached at its official HTTPS API host; an absent endpoint means that host. */
fun anthropicEndpointAllowed(endpoint: String?): Boolean =
    endpoint == null || sameEndpoint(endpoint, ANTHROPIC_ENDPOINT) || sameEndpoint(endpoint, "$ANTHROPIC_ENDPOINT/v1")

/**
 * This has the same value as the adapter's default xAI endpoint.
 */
private const val XAI_ENDPOINT = "https://api.x.ai/v1"
private const val ANTHROPIC_ENDPOINT = "https://api.anthropic.com"

// Scheme and host compare case-insensitively; a trailing slash is ignored; no port, query or user info is allowed.
private fun sameEndpoint(candidate: String, official: String): Boolean {
    // A candidate that does not parse as a URI never matches.
    val a = runCatching { URI(candidate.trim()) }.getOrNull() ?: return false
    val b = URI(official)
    return a.scheme.equals(b.scheme, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        a.port == -1 && a.rawQuery == null && a.rawFragment == null && a.rawUserInfo == null &&
        (a.rawPath ?: "").trimEnd('/') == b.rawPath.trimEnd('/')
}
