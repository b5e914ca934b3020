/*
 * Exposes EnterpriseQwenProcessSupervisor.Companion.defaultModelPath() as a no-argument String
 * function; a receiver of another type throws ClassCastException.
 */
package app.host.seed

import app.host.account.EnterpriseQwenProcessSupervisor

internal class DefaultModelPathSupplier(private val receiver: Any) : () -> String {
    override fun invoke(): String = (receiver as EnterpriseQwenProcessSupervisor.Companion).defaultModelPath()
}
