package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Whether durable storage is required and usable; [failureCode] says why it is not. */
@Serializable
data class DurableStorageStatusDto(
    val required: Boolean,
    val ready: Boolean,
    val failureCode: String? = null,
    val checkedAt: Instant,
)
