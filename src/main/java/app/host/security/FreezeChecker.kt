/*
 * Answers whether a kill-switch freeze is engaged, optionally within one scope.
 */
package app.host.security

interface FreezeChecker {
    fun isEngaged(freeze: KillSwitchFreeze, scopeId: String? = null): Boolean
}
