/*
 * Serializable request holding one relay endpoint string, which cannot be null.
 */
package app.host.remote

import kotlinx.serialization.Serializable

@Serializable
data class EnableRemoteRequest(val relayEndpoint: String)
