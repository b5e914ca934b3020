/*
 * Holds one paired phone's durable trust state as a kotlinx-serializable record: permission flags,
 * credential details, last-connection and lifecycle timestamps, with instants encoded as ISO-8601
 * strings. The derived properties below read only suspendedAt and revokedAt to classify the
 * record.
 */
package app.host.remote.persistence

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Host-owned durable trust record for one paired phone.
 */
@Serializable
data class RemoteDeviceTrustRecord(
    val deviceId: String,
    val hostId: String,

    val displayName: String,
    val lanAllowed: Boolean,
    val remoteAllowed: Boolean,
    val remoteApprovals: Boolean,
    val remoteAttachments: Boolean,
    val biometricRequired: Boolean,

    val credentialState: String,
    val devicePublicKeyB64: String? = null,
    val deviceFingerprint: String? = null,
    val deviceCredentialVersion: Int = 1,

    @Serializable(with = InstantIso8601Serializer::class)
    val lastRemoteConnection: Instant? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastLanConnection: Instant? = null,
    val activeRemoteSession: String?,
    @Serializable(with = InstantIso8601Serializer::class)
    val suspendedAt: Instant? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val revokedAt: Instant? = null,

    @Serializable(with = InstantIso8601Serializer::class)
    val pairedAt: Instant,
    val revision: Long = 1,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
) {
    /**
     * Revocation depends only on whether revokedAt is set.
     */
    val isRevoked: Boolean get() = revokedAt != null
    /**
     * A record with both timestamps set counts as revoked, not suspended, so isRevoked and
     * isSuspended are never both true.
     */
    val isSuspended: Boolean get() = suspendedAt != null && revokedAt == null
    /**
     * True only when both timestamps are null; credentialState and the allow flags are not checked
     * here.
     */
    val isUsable: Boolean get() = !isRevoked && !isSuspended
}
