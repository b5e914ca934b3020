/*
 * Pairs a native worker admission with its progress as one recovery value.
 */
package app.host.delivery

internal data class DeliveryNativeAppliedRecovery(
    val admission: DeliveryNativeWorkerAdmission,
    val progress: DeliveryNativeWorkerProgress,
)
