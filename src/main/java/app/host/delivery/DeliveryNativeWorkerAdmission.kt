package app.host.delivery

import kotlinx.serialization.Serializable

// Serializable admission record for a native worker: the ready report, its SHA-256 digest,
// the admitting operator, the signer's process id, the admission time and an optional signature.
@Serializable
data class DeliveryNativeWorkerAdmission(
    val readySha256: String,
    val ready: DeliveryNativeWorkerReady,
    val operatorId: String,
    val signerPid: Long,
    val admittedAt: String,
    val signature: String? = null,
)
