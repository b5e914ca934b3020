/*
 * Picks a conversation's tenant id from a fallback chain. The order is: the stored remote scope's
 * tenant (outside hosted mode only), then a non-blank configured environment value, then the first
 * allow-list entry, then a fixed local default. The result is therefore never null.
 */
package app.host

internal class ConversationTenantResolver : suspend (String, String) -> String {
    /**
     * The principal argument is not consulted.
     */
    override suspend fun invoke(conversationId: String, @Suppress("UNUSED_PARAMETER") principal: String): String {
        val allowList = HostRuntime.tenantIsolationGuard.allowList()
        // A blank environment value counts as unset.
        val configuredAllowedTenant = System.getenv(ConfiguredTenantEnv)?.takeIf { it.isNotBlank() }
        val resolvedTenantId = if (HostRuntime.hostedMode) {
            null
        } else {
            HostRuntime.remoteConversationRepository.scope(conversationId)?.tenantId
        }
            ?: configuredAllowedTenant
            ?: allowList.firstOrNull()
            ?: LocalDefaultTenantId
        return resolvedTenantId
    }

    private companion object {
        const val ConfiguredTenantEnv = "COLTER_DEFAULT_TENANT"
        const val LocalDefaultTenantId = "_default"
    }
}
