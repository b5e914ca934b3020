package app.shared.contracts.http

/** What a trusted device signs for one LAN request: its identity, the request and a one-use nonce. */
data class LanRequestProof(
    val authVersion: Int,
    val deviceId: String,
    val deviceCredentialVersion: Int,
    val method: String,
    val uri: String,
    val contentSha256: String,
    val timestampEpochMillis: Long,
    val nonce: String,
)
