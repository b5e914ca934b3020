/*
 * Authenticates a call with the selected identity provider, falling back for staff runtime API
 * routes to the control-plane provider, and returns the principal or null.
 */
package app.host

import app.host.security.AuthIdentityProvider
import app.host.security.SecurityPrincipal
import app.host.security.authenticateCall
import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, PipelineCall>.resolveProtectedPrincipal(
    selectedIdp: AuthIdentityProvider,
    staffFallbackRuntimeApi: Boolean,
    staffControlPlaneIdp: AuthIdentityProvider?,
): SecurityPrincipal? {
    val call = context
    val selectedPrincipal = call.authenticateCall(selectedIdp, false)
    if (selectedPrincipal != null) return selectedPrincipal
    // Staff runtime API may fall back to the control-plane identity provider
    if (staffFallbackRuntimeApi && staffControlPlaneIdp != null && staffControlPlaneIdp !== selectedIdp) {
        return call.authenticateCall(staffControlPlaneIdp, false)
    }
    return null
}
