package app.host.module.controlplane

import app.shared.contracts.http.ControlPlaneInfoDto
import app.shared.contracts.http.ControlPlaneModeDto

/**
 * Control-plane client abstraction. LOCAL_DEV mode uses SQLite + Keychain.
 */
interface ModuleControlPlaneClient {
    /**
     * Callers can branch on mode and isCloudBacked rather than on the concrete client type.
     */
    val mode: ControlPlaneModeDto
    val isCloudBacked: Boolean
    fun info(): ControlPlaneInfoDto
}
