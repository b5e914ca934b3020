/*
 * Handles a request to create or configure a model provider. It reads the body and validates the
 * fields one by one, answering 400 at the first failure. It then works out where the provider runs
 * and which privacy classification to store, and passes any endpoint through the SSRF guard.
 * Everything goes to the provider action repository, along with callbacks that read, store and
 * delete the API key in the secure credential store. The repository's result decides the reply: a
 * fresh success broadcasts a provider-configured event, a replay returns the result silently, and
 * the other outcomes become error responses. Checks return early, so their order decides which
 * error a client sees when several apply.
 */
package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.model.ssrf.SsrfGuard
import app.host.persistence.ProviderActionRepository
import app.host.persistence.ProviderMutationPersistenceResult
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreException
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ConfigureProviderRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.PrivacyClassification
import app.shared.contracts.http.ProviderType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf
import kotlinx.datetime.Clock

/**
 * Every rejection sets the status, responds and returns, so nothing after a failed check runs.
 */
internal suspend fun RoutingContext.configureProviderRoute(
    allowDevelopmentProviders: Boolean,
    credentials: SecureCredentialStore,
    ssrfGuard: SsrfGuard,
    providerActions: ProviderActionRepository,
    broadcaster: RealtimeBroadcaster,
) {
    // A missing body is not answered here; it becomes a content-transformation exception thrown to
    // whatever handles errors for the route.
    val req = call.receiveNullable<ConfigureProviderRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<ConfigureProviderRequest>())

    // The idempotency key must be non-blank and at most 200 characters; it is used as given,
    // without trimming.
    if (req.idempotencyKey.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "idempotencyKey is required"))
        return
    }
    if (req.idempotencyKey.length > 200) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "idempotencyKey is too long"))
        return
    }
    // The label is trimmed before its checks, and the trimmed form is what gets stored,
    // fingerprinted and broadcast; "  Local  " becomes "Local", and surrounding spaces do not
    // count toward the 120-character limit.
    val label = req.label.trim()
    if (label.isBlank()) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "label is required"))
        return
    }
    if (label.length > 120) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "label is too long"))
        return
    }
    // Development providers are refused before type mapping, so when the channel disallows them
    // they never reach any later check.
    if (req.type == ProviderType.DEVELOPMENT && !allowDevelopmentProviders) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "DEVELOPMENT_MODE_DISABLED",
                message = "Development model providers are disabled for this application channel.",
            ),
        )
        return
    }

    // Ollama and development providers run locally and the rest in the cloud; this value later
    // decides whether the SSRF guard allows private addresses and whether local-only
    // classification is refused.
    val exec = when (req.type) {
        ProviderType.OLLAMA -> ExecutionLocation.LOCAL
        ProviderType.DEVELOPMENT -> ExecutionLocation.LOCAL
        ProviderType.AZURE_AI_FOUNDRY -> ExecutionLocation.CLOUD
        ProviderType.OPENAI_COMPATIBLE -> ExecutionLocation.CLOUD
        ProviderType.ANTHROPIC -> ExecutionLocation.CLOUD
        ProviderType.XAI -> ExecutionLocation.CLOUD
        ProviderType.ON_DEVICE -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(code = "ON_DEVICE", message = "ON_DEVICE providers execute on the mobile client, not the host"),
            )
            return
        }
    }
    // An empty or whitespace-only endpoint becomes null, so "   " is treated as no endpoint at
    // all.
    val requestedEndpoint = req.endpoint?.trim()?.takeIf { it.isNotEmpty() }
    if (requestedEndpoint != null && requestedEndpoint.length > 2048) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "endpoint is too long"))
        return
    }
    // xAI is always pinned to its canonical endpoint, even when none was requested.
    val endpoint = if (req.type == ProviderType.XAI) {
        // The requested endpoint, possibly null, is handed to canonicalXaiEndpoint, and a null
        // result ends the request with 400.
        canonicalXaiEndpoint(requestedEndpoint) ?: run {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    code = "VALIDATION",
                    message = "xAI requires its official HTTPS endpoint",
                ),
            )
            return
        }
    } else {
        requestedEndpoint
    }
    val deploymentName = req.deploymentName?.trim()?.takeIf { it.isNotEmpty() }
    // Unlike the other fields, the secret is not trimmed; a blank secret counts as absent.
    val secret = req.secret?.takeIf { it.isNotBlank() }
    // This check runs on the endpoint after the xAI substitution.
    if (endpoint != null && endpoint.length > 2048) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "endpoint is too long"))
        return
    }
    if (deploymentName != null && deploymentName.length > 256) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "deploymentName is too long"))
        return
    }
    // Every character must be printable ASCII from 33 to 126, so a key containing a space (code
    // 32), a tab or a newline is refused, as is one longer than 16,384 characters.
    if (secret != null && (secret.length > 16_384 || secret.any { it.code !in 33..126 })) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "VALIDATION", message = "provider credential is invalid"))
        return
    }

    // Local providers carry no credentials: reject up front rather than
    // silently dropping a submitted secret or deployment.
    if ((req.type == ProviderType.OLLAMA || req.type == ProviderType.DEVELOPMENT) &&
        (secret != null || deploymentName != null)
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "Local providers do not accept cloud credentials or deployments",
            ),
        )
        return
    }
    // Among cloud types, only Azure AI Foundry may carry a deployment name, and the Azure check
    // below requires one.
    if (req.type in setOf(
            ProviderType.OPENAI_COMPATIBLE,
            ProviderType.ANTHROPIC,
            ProviderType.XAI,
        ) &&
        deploymentName != null
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "deploymentName is only supported for Azure AI Foundry",
            ),
        )
        return
    }
    // xAI needs both an API key and a PUBLIC_CLOUD classification; any other classification is
    // refused even when a key is present.
    if (req.type == ProviderType.XAI &&
        (secret == null || req.privacyClassification != PrivacyClassification.PUBLIC_CLOUD)
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "xAI requires an API key and public-cloud classification",
            ),
        )
        return
    }
    if (req.type == ProviderType.AZURE_AI_FOUNDRY &&
        (endpoint == null || deploymentName == null || secret == null)
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "Azure AI Foundry requires endpoint, deploymentName and an API key",
            ),
        )
        return
    }
    // anthropicEndpointAllowed receives the endpoint even when it is null, so whether omitting it
    // passes is decided there.
    if (req.type == ProviderType.ANTHROPIC &&
        (
            !anthropicEndpointAllowed(endpoint) ||
                secret == null ||
                req.privacyClassification != PrivacyClassification.PUBLIC_CLOUD
            )
    ) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "Anthropic requires its official HTTPS API endpoint, an API key and public-cloud classification",
            ),
        )
        return
    }
    // The store is probed only when a secret will be written, and this happens before the SSRF
    // check and persistence, so nothing is saved when it is down.
    if (secret != null && !credentials.isAvailable()) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "SECURE_CREDENTIAL_STORE_UNAVAILABLE",
                message = "Secure credential storage is unavailable",
            ),
        )
        return
    }
    // Providers without an endpoint skip the guard entirely; when the guard rejects one, its
    // reason text is passed straight to the client.
    if (endpoint != null) {
        // SSRF guardrail: only local providers may target private addresses.
        val allowPrivate = exec == ExecutionLocation.LOCAL
        when (val r = ssrfGuard.validate(endpoint, allowPrivate)) {
            is SsrfGuard.Result.Rejected -> {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ErrorResponse(code = "SSRF_REJECTED", message = r.reason))
                return
            }
            SsrfGuard.Result.Allowed -> Unit
        }
    }
    // Local providers are always stored as local-only; a cloud provider can
    // never be classified as local-only.
    val storedPrivacyClassification = if (req.type == ProviderType.OLLAMA || req.type == ProviderType.DEVELOPMENT) {
        // Local types are forced to local-only whatever the client sent, and cloud types keep the
        // client's value for the check below.
        PrivacyClassification.LOCAL_ONLY
    } else {
        req.privacyClassification
    }
    // Only a cloud type whose client asked for LOCAL_ONLY can fail here, because local types were
    // overridden just above.
    if (exec == ExecutionLocation.CLOUD && storedPrivacyClassification == PrivacyClassification.LOCAL_ONLY) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "VALIDATION",
                message = "Cloud providers cannot be classified as local-only",
            ),
        )
        return
    }

    // Fingerprint of the request, used to tell an idempotent replay from a conflicting reuse of the key.
    val actionFingerprint =
        actionFingerprint(
            "provider-configure",
            req.type.name,
            label,
            endpoint ?: "",
            exec.name,
            storedPrivacyClassification.name,
            req.enabled.toString(),
            deploymentName ?: "",
            (secret != null).toString(),
        )
    // The fingerprint above records only whether a secret was sent, not its value, and uses empty
    // strings for a missing endpoint or deployment. Two requests with the same key that differ
    // only in the secret's text therefore share a fingerprint.
    val persistence = try {
        // All three callbacks work on the PROVIDER_API_KEY entry for the given provider ID. The
        // repository decides when to call them around its own write, and a credential store
        // exception raised from them becomes 503.
        providerActions.configureProvider(
            idempotencyKey = req.idempotencyKey,
            actionFingerprint = actionFingerprint,
            type = req.type,
            label = label,
            endpoint = endpoint,
            executionLocation = exec,
            privacyClassification = storedPrivacyClassification,
            enabled = req.enabled,
            credential = secret,
            deploymentName = deploymentName,
            credentialNamespace = credentials.storageNamespace,
            lookupSecret = { providerId ->
                credentials.get(providerId, app.host.security.ProviderSecretKind.PROVIDER_API_KEY)
            },
            storeSecret = { providerId, credentialReceipt ->
                credentials.store(providerId, app.host.security.ProviderSecretKind.PROVIDER_API_KEY, credentialReceipt)
            },
            deleteSecret = { providerId ->
                credentials.delete(providerId, app.host.security.ProviderSecretKind.PROVIDER_API_KEY)
            },
        )
    } catch (e: SecureCredentialStoreException) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "SECURE_CREDENTIAL_STORE_UNAVAILABLE",
                message = "Secure credential storage failed",
            ),
        )
        return
    }
    when (persistence) {
        is ProviderMutationPersistenceResult.Ok -> {
            // A replayed request skips the broadcast, so a retry with the same key and fingerprint
            // returns the earlier result without announcing the provider a second time.
            if (!persistence.replayed) {
                broadcaster.broadcast(
                    EventEnvelope(
                        type = EventType.PROVIDER_CONFIGURED,
                        timestamp = Clock.System.now(),
                        payload = EventPayload.ProviderConfigured(
                            providerId = persistence.result.providerId,
                            type = req.type.name,
                            label = label,
                        ),
                    ),
                )
            }
            call.respond(persistence.result)
        }
        is ProviderMutationPersistenceResult.Failure -> {
            // The HTTP status comes from the failure code through statusForModelManagementAction,
            // and the same code and message go into the body.
            call.response.status(persistence.code.statusForModelManagementAction())
            call.respond(ErrorResponse(code = persistence.code, message = persistence.message))
        }
        ProviderMutationPersistenceResult.IdempotencyConflict -> {
            // The key was seen before with a different fingerprint, so nothing is written and the
            // client gets 409.
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    code = "IDEMPOTENCY_CONFLICT",
                    message = "idempotencyKey was already used for a different provider configuration",
                ),
            )
        }
    }
}
