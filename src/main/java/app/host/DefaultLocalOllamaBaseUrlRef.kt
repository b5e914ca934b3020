/*
 * Returns the supervisor companion's default local base URL as a no-argument function value.
 */
package app.host

import app.host.account.EnterpriseQwenProcessSupervisor

private class DefaultLocalOllamaBaseUrlRef(
    private val companion: EnterpriseQwenProcessSupervisor.Companion,
) : () -> String {
    override fun invoke(): String = companion.defaultLocalOllamaBaseUrl()
}
