package app.host.delivery

import kotlinx.serialization.Serializable

/** One preserved native build output: its content digest, size and regular-file mode. */
@Serializable
internal data class DeliveryNativeOutputFile(
    val sha256: String,
    val sizeBytes: Long,
    val mode: String,
)
