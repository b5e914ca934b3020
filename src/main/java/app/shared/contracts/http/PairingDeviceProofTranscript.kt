package app.shared.contracts.http

/**
 * The exact bytes a pairing device signs: a version tag and every registration field except the
 * proof itself, one per line, UTF-8. Validated fields never contain control characters.
 */
object PairingDeviceProofTranscript {
    /**
     * Line order is part of the signed bytes, so reordering, adding or dropping a line invalidates
     * existing proofs. No newline follows pairingToken.
     */
    fun encode(request: PairingDeviceRegistrationRequest): ByteArray = listOf(
        "pairing-device-registration-v${request.protocolVersion}",
        request.hostId,
        request.hostFingerprint,
        request.deviceId,
        request.displayName,
        request.devicePublicKeyB64,
        request.deviceFingerprint,
        request.deviceCredentialVersion.toString(),
        request.pairingToken,
    ).joinToString("\n").encodeToByteArray()
}
