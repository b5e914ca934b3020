/*
 * Declares an internal suspending gateway with four operations (register, registered,
 * confirmStored and ready), each returning an AssessmentPortalArtifactGatewayResult that wraps an
 * AssessmentPortalArtifactAuthorityDto. Each operation comes as an abstract form plus an overload
 * taking a nullable AuthenticatedHuman. The overload's default body drops the principal and calls
 * the abstract form. Implementers therefore must supply only the four abstract methods and may
 * override the principal-aware ones to use the principal. Every call accepts a nullable
 * correlation ID and a nullable caller authorization, and only register requires an idempotency
 * key.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.ConfirmSorenServiceDeliverableStorageRequest
import app.shared.contracts.http.RegisterSorenServiceDeliverableRequest
import app.shared.domain.AuthenticatedHuman

internal interface SorenServiceDeliverableAuthorityGateway {
    /**
     * Abstract registration that every implementation must provide, since the principal-aware
     * overload below falls back to it.
     */
    suspend fun register(
        tenantId: String,
        orderId: String,
        request: RegisterSorenServiceDeliverableRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    /**
     * The default ignores hostedPrincipal and forwards all other arguments by name, so an
     * implementation that never reads the principal keeps working.
     */
    suspend fun register(
        tenantId: String,
        orderId: String,
        request: RegisterSorenServiceDeliverableRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = register(
        tenantId = tenantId,
        orderId = orderId,
        request = request,
        correlationId = correlationId,
        idempotencyKey = idempotencyKey,
        callerAuthorization = callerAuthorization,
    )

    /**
     * Takes an artifact identifier but no request body and no idempotency key.
     */
    suspend fun registered(
        tenantId: String,
        orderId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    /**
     * Same fallback pattern as register: the principal is discarded unless an implementation
     * overrides this overload.
     */
    suspend fun registered(
        tenantId: String,
        orderId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = registered(
        tenantId = tenantId,
        orderId = orderId,
        artifactId = artifactId,
        correlationId = correlationId,
        callerAuthorization = callerAuthorization,
    )

    /**
     * Needs both the artifact identifier and a storage-confirmation body, unlike registered, which
     * takes only the identifier.
     */
    suspend fun confirmStored(
        tenantId: String,
        orderId: String,
        artifactId: String,
        request: ConfirmSorenServiceDeliverableStorageRequest,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    /**
     * The default delegates by named arguments and drops hostedPrincipal.
     */
    suspend fun confirmStored(
        tenantId: String,
        orderId: String,
        artifactId: String,
        request: ConfirmSorenServiceDeliverableStorageRequest,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = confirmStored(
        tenantId = tenantId,
        orderId = orderId,
        artifactId = artifactId,
        request = request,
        correlationId = correlationId,
        callerAuthorization = callerAuthorization,
    )

    /**
     * Scoped only to tenant and order, with no artifact identifier or body.
     */
    suspend fun ready(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    /**
     * Unlike the other defaults, this one forwards positionally, so its argument order must stay
     * aligned with the abstract ready signature.
     */
    suspend fun ready(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        ready(tenantId, orderId, correlationId, callerAuthorization)
}
