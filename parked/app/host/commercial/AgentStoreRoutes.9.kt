package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.host.module.auth.HttpResponseResult
import io.ktor.http.HttpHeaders

internal suspend fun AccountAuthCoordinator.forwardAgentStoreControlPlaneRequest(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String? = null,
    hostedCaller: HostedStoreCaller? = null,
    correlationId: String? = null,
    idempotencyKey: String? = null
): AccountAuthControlPlaneResult<HttpResponseResult> {
    // The allowlist is checked before body validation and before any network call, so a disallowed
    // route always gets 404.
    if (!AgentStoreControlPlaneAllowlist.allows(method, controlPlanePath)) {
        return AccountAuthControlPlaneResult.Failure(
            status = 404,
            code = "AGENT_STORE_ROUTE_NOT_ALLOWED",
            message = "The requested COLTER Agent Store Control Plane route is not allowed"
        )
    }
    // Only POST and PUT need a body. GET and DELETE may pass null.
    if ((method == AgentStoreProxyMethod.POST || method == AgentStoreProxyMethod.PUT) && canonicalJsonBody == null) {
        return AccountAuthControlPlaneResult.Failure(
            status = 400,
            code = "VALIDATION_ERROR",
            message = "Agent store write requests require a JSON body"
        )
    }

    val assessmentMethod = when (method) {
        AgentStoreProxyMethod.GET -> AssessmentPortalProxyMethod.GET
        AgentStoreProxyMethod.POST -> AssessmentPortalProxyMethod.POST
        AgentStoreProxyMethod.PUT -> AssessmentPortalProxyMethod.PUT
        // DELETE has no account-layer method, so DELETE requests always skip the account layer and
        // go straight to the store request.
        AgentStoreProxyMethod.DELETE -> null
    }

    // Try the account layer first; routes it does not own fall through to the direct store request.
    if (hostedCaller != null) {
        if (assessmentMethod != null) {
            val accountResult = forwardHostedAccountRequest(
                method = assessmentMethod,
                controlPlanePath = controlPlanePath,
                principal = hostedCaller.principal,
                authorizationHeader = hostedCaller.authorizationHeader,
                canonicalJsonBody = canonicalJsonBody,
                correlationId = correlationId,
                idempotencyKey = idempotencyKey
            )
            // Only ACCOUNT_ROUTE_NOT_ALLOWED falls through to the direct store request. Any other
            // failure, and any success, is returned unchanged from the account layer.
            if (accountResult !is AccountAuthControlPlaneResult.Failure || accountResult.code != "ACCOUNT_ROUTE_NOT_ALLOWED") {
                return accountResult
            }
        }
        return executeHostedControlPlaneWithEstablishedAnchor(
            method = method,
            controlPlanePath = controlPlanePath,
            hostedCaller = hostedCaller,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
    }

    if (assessmentMethod != null) {
        val accountResult = forwardLocalAccountRequest(
            method = assessmentMethod,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey
        )
        if (accountResult !is AccountAuthControlPlaneResult.Failure || accountResult.code != "ACCOUNT_ROUTE_NOT_ALLOWED") {
            return accountResult
        }
    }
    return executeLocalControlPlaneWithStoredSession(
        method = method,
        controlPlanePath = controlPlanePath,
        canonicalJsonBody = canonicalJsonBody,
        correlationId = correlationId,
        idempotencyKey = idempotencyKey
    )
}

private suspend fun AccountAuthCoordinator.executeLocalControlPlaneWithStoredSession(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    canonicalJsonBody: String?,
    correlationId: String?,
    idempotencyKey: String?
): AccountAuthControlPlaneResult<HttpResponseResult> {
    val endpoint = resolveTrustedControlPlaneEndpoint(
        controlPlanePath = controlPlanePath
    ) ?: return AccountAuthControlPlaneResult.Failure(
        status = 503,
        code = "CONTROL_PLANE_UNAVAILABLE",
        message = "The control-plane endpoint is unavailable"
    )
    // The checks run in a fixed order: endpoint (503), then stored session (401), then executor
    // (503). When several are missing, the first failure wins.
    val anchorHeaders = readLocalStoredAnchorHeaders()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 401,
            code = "UNAUTHENTICATED",
            message = "An established Colter account is required"
        )
    val executor = readCoordinatorHttpExecutor()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 503,
            code = "CONTROL_PLANE_UNAVAILABLE",
            message = "The control-plane HTTP executor is unavailable"
        )
    // Correlation and idempotency headers are put after the anchor headers, so they replace any
    // same-named anchor header.
    val headers = buildMap {
        putAll(anchorHeaders)
        if (correlationId != null) {
            put("X-Correlation-Id", correlationId)
        }
        if (idempotencyKey != null) {
            put("Idempotency-Key", idempotencyKey)
        }
    }
    val response = executeStoreHttpRequest(
        executor = executor,
        method = method,
        endpoint = endpoint,
        canonicalJsonBody = canonicalJsonBody,
        headers = headers
    )
    // Any status in 100..599, including 4xx and 5xx, is returned as Success. Only statuses outside
    // that range go through parseControlPlaneError.
    if (response.status !in 100..599) return parseControlPlaneError(response)
    return AccountAuthControlPlaneResult.Success(response)
}

private suspend fun AccountAuthCoordinator.executeHostedControlPlaneWithEstablishedAnchor(
    method: AgentStoreProxyMethod,
    controlPlanePath: String,
    hostedCaller: HostedStoreCaller,
    canonicalJsonBody: String?,
    correlationId: String?,
    idempotencyKey: String?
): AccountAuthControlPlaneResult<HttpResponseResult> {
    val endpoint = resolveTrustedControlPlaneEndpoint(
        controlPlanePath = controlPlanePath
    ) ?: return AccountAuthControlPlaneResult.Failure(
        status = 503,
        code = "CONTROL_PLANE_UNAVAILABLE",
        message = "The control-plane endpoint is unavailable"
    )
    // The tenant is the second path segment when the first is "tenants". For example,
    // "/tenants/acme/agents" gives "acme". "/tenants" alone gives null.
    val tenantHint = controlPlanePath
        .removePrefix("/")
        .split('/')
        .takeIf { it.size >= 2 && it[0] == "tenants" }
        ?.get(1)
    // A tenant anchor is tried before the platform anchor. With no tenant hint, both lookups use
    // "__platform__".
    val anchor = readHostedSessionAnchor(hostedCaller, tenantHint ?: "__platform__")
        ?: readHostedSessionAnchor(hostedCaller, "__platform__")
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 401,
            code = "UNAUTHENTICATED",
            message = "Hosted customer portal session anchor is not established"
        )
    val executor = readCoordinatorHttpExecutor()
        ?: return AccountAuthControlPlaneResult.Failure(
            status = 503,
            code = "CONTROL_PLANE_UNAVAILABLE",
            message = "The control-plane HTTP executor is unavailable"
        )
    val headers = buildMap {
        // Hosted requests forward the caller's own Authorization header alongside the anchor's
        // session family and device ids.
        put(HttpHeaders.Authorization, hostedCaller.authorizationHeader)
        put("X-Colter-Session-Family", anchor.sessionFamilyId)
        put("X-Colter-Device-Id", anchor.deviceId)
        if (correlationId != null) {
            put("X-Correlation-Id", correlationId)
        }
        if (idempotencyKey != null) {
            put("Idempotency-Key", idempotencyKey)
        }
    }
    val response = executeStoreHttpRequest(
        executor = executor,
        method = method,
        endpoint = endpoint,
        canonicalJsonBody = canonicalJsonBody,
        headers = headers
    )
    if (response.status !in 100..599) return parseControlPlaneError(response)
    return AccountAuthControlPlaneResult.Success(response)
}
