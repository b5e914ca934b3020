package app.host.remote.persistence

import app.shared.contracts.http.TrustedDeviceLifecycleState
import java.security.MessageDigest

/**
 * Suspension outranks ACTIVE; only a record with neither flag is active.
 */
private fun RemoteDeviceTrustRecord.lifecycleState(): TrustedDeviceLifecycleState =
    when {
        // Revocation is checked first, so a record both revoked and suspended reports REVOKED.
        isRevoked -> TrustedDeviceLifecycleState.REVOKED
        isSuspended -> TrustedDeviceLifecycleState.SUSPENDED
        else -> TrustedDeviceLifecycleState.ACTIVE
    }

// SHA-256 over the NUL-joined values, rendered as lowercase hex.
private fun trustedDeviceActionFingerprint(vararg values: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(values.joinToString(separator = "\u0000").encodeToByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
