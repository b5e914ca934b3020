/*
 * Exposes the owner's guard check as a no-argument function value.
 */
package app.host.delivery

private class GuardCallback(private val owner: DeliveryNativeWorkerExecution) : () -> Unit {
    override fun invoke() = owner.guard()
}
