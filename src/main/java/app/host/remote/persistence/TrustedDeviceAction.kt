/*
 * Lifecycle actions an operator can apply to a trusted device.
 */
package app.host.remote.persistence

enum class TrustedDeviceAction {
    SUSPEND,
    RESUME,
    REVOKE
}
