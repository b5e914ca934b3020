/*
 * Records a file's Git blob id, SHA-256 digest and mode; kotlinx.serialization generates its
 * serializer.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
internal data class DeliveryFoundationFile(
    val gitBlobId: String,
    val sha256: String,
    val mode: String,
)
