package app.host.security

import java.io.Serializable

/**
 * Any principal built without arguments for these fields is authenticated, not a founder, and has
 * no roles.
 */
data class SorenSecurityPrincipal(
    @JvmField val actorId: String,
    @JvmField val tenantId: String,
    @JvmField val roles: Set<String> = emptySet(),
    @JvmField val authenticated: Boolean = true,
    @JvmField val isFounder: Boolean = false,

    /**
     * Tenant ID supplied by the caller as a spoofed header.
     */
    @JvmField val spoofedTenantHeader: String? = null,

    /**
     * Actor ID supplied by the caller as a spoofed header.
     */
    @JvmField val spoofedActorHeader: String? = null,

    /**
     * Caller-controlled flag self-declaring founder access.
     */
    @JvmField val callerSelectedFounderFlag: Boolean = false,
) : Serializable
