/*
 * Adapts the worker's rollback call into a function taking a run.
 */
package app.host.delivery

internal class DeliveryRollbackReference(private val receiver: DeliveryWorkerPort) : (DeliveryRun) -> Unit { override fun invoke(run: DeliveryRun): Unit = receiver.rollback(run) }
