package app.shared.contracts.http

/**
 * A gate backed by commercial authorization: callers evaluate each capability against the
 * resolved connection through [evaluateCommercialAuthorization] instead of [evaluate].
 */
interface RuntimeCommercialAuthorizationGate : RuntimeEntitlementGate {
    /**
     * Implementers still owe the inherited evaluate, which has no default body.
     */
    fun evaluateCommercialAuthorization(
        request: CommercialAuthorizationEvaluateRequest,
    ): CommercialAuthorizationEvaluateResponse
}
