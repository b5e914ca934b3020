/*
 * How a device is reached: local network, remote relay, or disconnected.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteTransportMode { LOCAL_LAN, REMOTE_RELAY, DISCONNECTED }
