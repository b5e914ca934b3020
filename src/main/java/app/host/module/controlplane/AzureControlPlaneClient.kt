/*
 * Reports production Azure control-plane status, counting it as cloud-backed only when both an
 * endpoint and an authenticated principal are supplied.
 */
package app.host.module.controlplane

import app.shared.contracts.http.ControlPlaneInfoDto
import app.shared.contracts.http.ControlPlaneModeDto

class AzureControlPlaneClient(
    private val endpoint: String? = null,
    private val authenticatedPrincipal: String? = null,
) : ModuleControlPlaneClient {
    override val mode = ControlPlaneModeDto.PRODUCTION_AZURE
    /**
     * With the default null arguments this is false, so info returns the blocked message.
     */
    override val isCloudBacked: Boolean = endpoint != null && authenticatedPrincipal != null

    /**
     * The third field checks only the principal, so it can be true while isCloudBacked is false.
     */
    override fun info() = ControlPlaneInfoDto(
        mode,
        isCloudBacked,
        authenticatedPrincipal != null,
        if (isCloudBacked) {
            "production Azure control plane"
        } else {
            "BLOCKED_REQUIRES_CLOUD_CONTROL_PLANE: no Kestrel-operated Azure control plane provisioned. CLOUD_MANAGED modules fail closed."
        },
    )
}
