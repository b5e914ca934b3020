package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [storageProof] signs tenant, order, artifact id and [sha256] of the stored bytes. */
@Serializable
data class ConfirmSorenServiceDeliverableStorageRequest(
    val sha256: String,
    val storageProof: String,
)
