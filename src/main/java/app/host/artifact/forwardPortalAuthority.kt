package app.host.artifact

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so extra upstream fields do not fail decoding; defaults are written
 * out when encoding.
 */
private val portalAuthorityJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Forwards one portal authority call to the Control Plane: a hosted customer (principal and bearer)
 * with their portal session, anyone else with the given bearer or the signed-in account. A 404 is
 * NotFound; any other non-2xx answer or coordinator failure is Rejected; a 2xx body is returned raw.
 */
internal suspend fun AccountAuthCoordinator.forwardPortalAuthority(
    method: AssessmentPortalProxyMethod,
    path: String,
    body: String?,
    correlationId: String?,
    idempotencyKey: String?,
    callerAuthorization: String?,
    hostedPrincipal: AuthenticatedHuman?,
): AssessmentPortalArtifactGatewayResult<String> {
    // The hosted path needs both a principal and a bearer; with either one missing, the call takes
    // the plain path.
    val forwarded = if (hostedPrincipal != null && callerAuthorization != null) {
        forwardHostedAssessmentPortalRequest(method, path, hostedPrincipal, callerAuthorization, body, correlationId, idempotencyKey)
    } else {
        forwardAssessmentPortalRequest(method, path, body, correlationId, idempotencyKey, callerAuthorization)
    }
    // A coordinator failure is re-encoded as an ErrorResponse; an upstream non-2xx answer keeps
    // its own status and body.
    return when (forwarded) {
        is AccountAuthControlPlaneResult.Failure -> AssessmentPortalArtifactGatewayResult.Rejected(
            forwarded.status,
            portalAuthorityJson.encodeToString(ErrorResponse.serializer(), ErrorResponse(forwarded.code, forwarded.message)),
            ContentType.Application.Json.toString(),
        )
        is AccountAuthControlPlaneResult.Success -> {
            val upstream = forwarded.value
            when {
                // 404 is checked before the 2xx range, so a missing upstream resource becomes
                // NotFound, never a rejection.
                upstream.status == HttpStatusCode.NotFound.value -> AssessmentPortalArtifactGatewayResult.NotFound
                // The control plane answers JSON; its content type is not carried back, so JSON is assumed.
                upstream.status !in 200..299 ->
                    AssessmentPortalArtifactGatewayResult.Rejected(upstream.status, upstream.body, ContentType.Application.Json.toString())
                else -> AssessmentPortalArtifactGatewayResult.Success(upstream.body)
            }
        }
    }
}

/** Decodes a successful authority body; a body that does not decode is a 502 rejection, never passed on. */
internal fun <T> AssessmentPortalArtifactGatewayResult<String>.decodePortalAuthority(
    serializer: KSerializer<T>,
): AssessmentPortalArtifactGatewayResult<T> = when (this) {
    is AssessmentPortalArtifactGatewayResult.Success -> try {
        AssessmentPortalArtifactGatewayResult.Success(portalAuthorityJson.decodeFromString(serializer, value))
    } catch (_: SerializationException) {
        invalidPortalAuthorityResponse()
    } catch (_: IllegalArgumentException) {
        // Any other IllegalArgumentException raised while decoding is also answered with 502.
        invalidPortalAuthorityResponse()
    }
    // NotFound and Rejected carry no typed value, so they pass through unchanged.
    AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactGatewayResult.NotFound
    is AssessmentPortalArtifactGatewayResult.Rejected -> this
}

private fun invalidPortalAuthorityResponse(): AssessmentPortalArtifactGatewayResult.Rejected =
    AssessmentPortalArtifactGatewayResult.Rejected(
        HttpStatusCode.BadGateway.value,
        portalAuthorityJson.encodeToString(
            ErrorResponse.serializer(),
            ErrorResponse("CONTROL_PLANE_RESPONSE_INVALID", "Invalid portal artifact authority response"),
        ),
        ContentType.Application.Json.toString(),
    )
