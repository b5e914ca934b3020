/*
 * Manages host registrations and per-device trust records through the repository. It adds
 * host-level rules on top: new hosts, the enabled flag, the allowed-device set, and remote
 * authorization. enable, disable and pairDevice read the stored registration and upsert it again,
 * copying every field except the one being changed. enable and disable return null when the host
 * has no registration. Action application and connection recording pass straight through to the
 * repository, with timestamps defaulting to the injected clock.
 */
package app.host.remote

import app.host.remote.persistence.RemoteDeviceTrustRecord
import app.host.remote.persistence.RemoteHostRegistrationRecord
import app.host.remote.persistence.RemoteRegistrationRepository
import app.host.remote.persistence.TrustedDeviceAction
import app.host.remote.persistence.TrustedDeviceActionPersistenceResult
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class RemoteHostRegistration(
    private val repo: RemoteRegistrationRepository,
    private val clock: Clock = Clock.System,
) {
    /**
     * Each call passes a newly generated host id and record id, so repeated calls never target the
     * same host. The record starts disabled by default, at protocol 1, in the FRESH credential
     * state.
     */
    fun registerHost(
        relayEndpoint: String?,
        enabled: Boolean = false,
        allowedDeviceIds: Set<String> = emptySet(),
    ): RemoteHostRegistrationRecord {
        val hostId = ensureHostId()
        return repo.upsertHostRegistration(
            id = "host-reg-${UUID.randomUUID()}",
            hostId = hostId,
            enabled = enabled,
            relayEndpoint = relayEndpoint,
            allowedDeviceIds = allowedDeviceIds,
            protocolVersion = 1,
            credentialState = "FRESH",
        )
    }

    /**
     * Unlike disable, the given relayEndpoint is passed as-is, even when null, rather than kept
     * from the stored record.
     */
    fun enable(hostId: String, relayEndpoint: String?): RemoteHostRegistrationRecord? {
        val existing = repo.getHostRegistrationByHostId(hostId) ?: return null
        return repo.upsertHostRegistration(
            id = existing.id,
            hostId = hostId,
            enabled = true,
            relayEndpoint = relayEndpoint,
            allowedDeviceIds = existing.allowedDeviceIds,
            protocolVersion = existing.protocolVersion,
            credentialState = existing.credentialState,
        )
    }

    /**
     * Only enabled changes, and the stored relay endpoint and allowed set are written back
     * unchanged.
     */
    fun disable(hostId: String): RemoteHostRegistrationRecord? {
        val existing = repo.getHostRegistrationByHostId(hostId) ?: return null
        return repo.upsertHostRegistration(
            id = existing.id,
            hostId = hostId,
            enabled = false,
            relayEndpoint = existing.relayEndpoint,
            allowedDeviceIds = existing.allowedDeviceIds,
            protocolVersion = existing.protocolVersion,
            credentialState = existing.credentialState,
        )
    }

    fun getRegistration(hostId: String): RemoteHostRegistrationRecord? {
        return repo.getHostRegistrationByHostId(hostId)
    }

    /**
     * Records trust for a device. The defaults allow LAN, deny remote access, approvals and
     * attachments, and require biometrics. When a registration exists, the device is also added to
     * its allowed set. When none exists, the trust record is still written.
     */
    fun pairDevice(
        hostId: String,
        deviceId: String,
        displayName: String,
        lanAllowed: Boolean = true,
        remoteAllowed: Boolean = false,
        remoteApprovals: Boolean = false,
        remoteAttachments: Boolean = false,
        biometricRequired: Boolean = true,
        devicePublicKeyB64: String? = null,
        deviceFingerprint: String? = null,
        deviceCredentialVersion: Int = 1,
    ): RemoteDeviceTrustRecord {
        val reg = repo.getHostRegistrationByHostId(hostId)
        if (reg != null) {
            // Set addition returns a new set, so pairing the same device again leaves the allowed
            // set unchanged.
            val updated = reg.allowedDeviceIds + deviceId
            repo.upsertHostRegistration(
                id = reg.id,
                hostId = hostId,
                enabled = reg.enabled,
                relayEndpoint = reg.relayEndpoint,
                allowedDeviceIds = updated,
                protocolVersion = reg.protocolVersion,
                credentialState = reg.credentialState,
            )
        }
        // Only the trust record is returned, and the result of the registration upsert is
        // discarded.
        return repo.upsertTrustedDevice(
            deviceId = deviceId,
            hostId = hostId,
            displayName = displayName,
            lanAllowed = lanAllowed,
            remoteAllowed = remoteAllowed,
            remoteApprovals = remoteApprovals,
            remoteAttachments = remoteAttachments,
            biometricRequired = biometricRequired,
            devicePublicKeyB64 = devicePublicKeyB64,
            deviceFingerprint = deviceFingerprint,
            deviceCredentialVersion = deviceCredentialVersion,
        )
    }

    fun listTrustedDevices(hostId: String): List<RemoteDeviceTrustRecord> {
        return repo.listTrustedDevices(hostId)
    }

    /**
     * Revision and idempotency key go to the repository unchanged, and the outcome is carried in
     * the returned result type.
     */
    fun applyTrustedDeviceAction(
        hostId: String,
        deviceId: String,
        action: TrustedDeviceAction,
        expectedRevision: Long,
        idempotencyKey: String,
    ): TrustedDeviceActionPersistenceResult =
        repo.applyTrustedDeviceAction(
            hostId, deviceId, action, expectedRevision, idempotencyKey
        )

    /**
     * The default timestamp is taken from the injected clock at each call.
     */
    fun recordHostConnection(hostId: String, remote: Boolean, at: Instant = clock.now()) {
        repo.recordHostConnection(hostId, remote, at)
    }

    fun recordDeviceConnection(deviceId: String, remote: Boolean, at: Instant = clock.now()) {
        repo.recordDeviceConnection(deviceId, remote, at)
    }

    /**
     * Checks run in order: the device record must exist, belong to this host, be usable, and have
     * remote access allowed. Only the device record is read. The registration's enabled flag and
     * allowed set are not consulted.
     */
    fun isDeviceAuthorizedForRemote(hostId: String, deviceId: String): Boolean {
        val device = repo.getTrustedDevice(deviceId) ?: return false
        if (device.hostId != hostId) return false
        if (!device.isUsable) return false
        return device.remoteAllowed
    }

    /**
     * dueAt = now + interval × 1000 ms, so the default 86400 s puts it 86400000 ms, one day,
     * ahead. The returned registration is re-read afterwards and is null when none exists.
     */
    fun initiateCredentialRotation(hostId: String, rotationIntervalSeconds: Long = 86400): RemoteHostRegistrationRecord? {
        val now = clock.now()
        val dueAt = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + rotationIntervalSeconds * 1000L)
        repo.updateCredentialState(hostId, "ROTATING", now, dueAt)
        repo.updateCredentialState(hostId, "FRESH", now, dueAt)
        return repo.getHostRegistrationByHostId(hostId)
    }

    /**
     * Never reads the repository, and always returns a new random id.
     */
    private fun ensureHostId(): String {
        return "colter-host-${UUID.randomUUID()}"
    }
}
