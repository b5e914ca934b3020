package app.shared.contracts.http

/**
 * The exact bytes a device signs for a LAN request: a version tag and every proof field, one per
 * line, UTF-8. Fields never contain control characters, so the encoding is unambiguous.
 */
object LanRequestProofTranscript {
    /**
     * The field order, the version tag and the newline separator are all part of the signed bytes,
     * so changing any of them stops earlier signatures from verifying. With authVersion 1, the
     * first line is lan-request-proof-v1.
     */
    fun encode(proof: LanRequestProof): ByteArray = listOf(
        "lan-request-proof-v${proof.authVersion}",
        proof.deviceId,
        proof.deviceCredentialVersion.toString(),
        proof.method,
        proof.uri,
        proof.contentSha256,
        proof.timestampEpochMillis.toString(),
        proof.nonce,
    ).joinToString("\n").encodeToByteArray()
}
