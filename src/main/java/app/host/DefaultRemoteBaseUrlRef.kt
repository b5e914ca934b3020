/*
 * Returns the supervisor companion's default remote base URL as a no-argument function value.
 */
package app.host

import app.host.account.EnterpriseQwenProcessSupervisor

private class DefaultRemoteBaseUrlRef(
    private val companion: EnterpriseQwenProcessSupervisor.Companion,
) : () -> String {
    override fun invoke(): String = companion.defaultRemoteBaseUrl()
}
