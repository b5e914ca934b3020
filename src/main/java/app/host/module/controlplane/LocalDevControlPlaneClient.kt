/*
 * Describes the local development control plane: it never reports itself as cloud-backed, and its
 * mode defaults to LOCAL_DEV.
 */
package app.host.module.controlplane

import app.shared.contracts.http.ControlPlaneInfoDto
import app.shared.contracts.http.ControlPlaneModeDto

class LocalDevControlPlaneClient(
    override val mode: ControlPlaneModeDto = ControlPlaneModeDto.LOCAL_DEV,
) : ModuleControlPlaneClient {
    override val isCloudBacked: Boolean = false

    override fun info(): ControlPlaneInfoDto {
        // Returns the configured mode, two fixed true flags and a fixed description.
        return ControlPlaneInfoDto(
            mode,
            true,
            true,
            "local-dev control plane: SQLite + Keychain. " +
                "CLOUD_MANAGED modules fail closed unless dev-permitted.",
        )
    }
}
