/*
 * Removes a provider over HTTP: it reads the provider id from the path and the removal request
 * from the body, asks the registry to remove it, and turns each outcome into a response. On
 * success with a credential reference, the secret is deleted from the secure store and only then
 * is the completion recorded in the action repository. Then the registry's response body is sent.
 * A secure store failure answers 503 in place of that body.
 */
package app.host.provider

import app.host.persistence.ProviderActionRepository
import app.host.security.SecureCredentialStore
import app.host.security.SecureCredentialStoreException
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RemoveProviderRequest
import app.shared.contracts.http.RemoveProviderResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.removeProvider(
  registry: ModelRegistry,
  credentials: SecureCredentialStore,
  providerActions: ProviderActionRepository
) {
  // A missing id answers 400 with a VALIDATION error and returns before the body is read.
  val providerId = call.parameters["id"] ?: run {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
    return
  }
  // An absent body is thrown as a content-transform exception instead of being answered here.
  val request = call.receiveNullable<RemoveProviderRequest>()
    ?: throw CannotTransformContentToTypeException(typeOf<RemoveProviderRequest>())
  when (val removal = registry.removeProvider(providerId, request)) {
    is ModelRegistry.ProviderRemovalResult.Removed -> {
      try {
        // Providers without a credential reference skip both steps. Completion is recorded only
        // after the store call returns without throwing.
        removal.credentialRef?.let {
          credentials.remove(it)
          providerActions.completeProviderCredentialRemoval(removal.storageKey, it)
        }
      } catch (_: SecureCredentialStoreException) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
          ErrorResponse(
            code = "SECURE_CREDENTIAL_STORE_UNAVAILABLE",
            message = "Secure credential removal failed"
          )
        )
        return
      }
      call.respond<RemoveProviderResponse>(removal.response)
    }
    ModelRegistry.ProviderRemovalResult.Busy -> {
      call.response.status(HttpStatusCode.Conflict)
      call.respond(
        ErrorResponse(
          code = "ACTION_IN_PROGRESS",
          message = "provider has an active Test or Refresh action"
        )
      )
    }
    is ModelRegistry.ProviderRemovalResult.Blocked -> {
      // Assigned ids are comma-joined, so ids "a" and "b" give "provider has models in use: a,b".
      call.response.status(HttpStatusCode.Conflict)
      call.respond(
        ErrorResponse(
          code = "ASSIGNED",
          message = "provider has models in use: ${removal.assignedModelIds.joinToString(",")}"
        )
      )
    }
    is ModelRegistry.ProviderRemovalResult.Rejected -> {
      // The HTTP status is derived from the rejection code, and the code and message are echoed
      // back.
      call.response.status(removal.code.statusForModelManagementAction())
      call.respond(ErrorResponse(code = removal.code, message = removal.message))
    }
  }
}
