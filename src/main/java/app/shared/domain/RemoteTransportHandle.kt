package app.shared.domain

/** An open connection to one device over one transport mode. */
data class RemoteTransportHandle(
    val handleId: String,
    val mode: RemoteTransportMode,
    val peerId: String,
)
