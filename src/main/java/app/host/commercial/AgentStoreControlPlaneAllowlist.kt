/*
 * Checks a proxied control-plane call's method and path against a fixed set of tenant agent-store
 * routes. `allows` rejects unsafe raw paths, accepts at most a single storeCategory query, checks
 * every segment with `isSafeSegment` and the `tenants/{id}/agent-store` prefix, then matches the
 * route shape. Anything unmatched returns false. The object holds no mutable state.
 */
package app.host.commercial

/**
 * Fail-closed path allowlist.
 * Only known Agent Store commercial paths may be called through the control-plane proxy.
 */
object AgentStoreControlPlaneAllowlist {

    /**
     * A segment must start with a letter or digit and be at most 255 characters long, so empty,
     * "." and ".." segments never match.
     */
    private val safeSegmentRegex = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,254}$")

    fun isSafeSegment(segment: String): Boolean =
        safeSegmentRegex.matches(segment)

    /**
     * @param controlPlanePath path relative to control-plane base, e.g. `/tenants/{tenantId}/agent-store/...`
     */
    fun allows(method: AgentStoreProxyMethod, controlPlanePath: String): Boolean {
        // Relative paths and any fragment are refused before parsing.
        if (!controlPlanePath.startsWith('/') || controlPlanePath.contains('#')) {
            return false
        }
        val pathOnly = controlPlanePath.substringBefore('?')
        val query = controlPlanePath.substringAfter('?', "")
        // Only one query parameter is allowed: "?storeCategory=games" passes, while
        // "?storeCategory=a&x=1" and an empty value fail.
        if (query.isNotEmpty()) {
            val storeCategory = query
            if (!storeCategory.startsWith("storeCategory=") ||
                storeCategory.contains('&') ||
                !isSafeSegment(storeCategory.removePrefix("storeCategory="))
            ) {
                return false
            }
        }
        // For example, "/tenants/t1/agent-store/products" becomes ["tenants", "t1", "agent-store",
        // "products"], size 4. A trailing slash or "//" yields an empty segment, which fails.
        val segments = pathOnly.removePrefix("/").split('/')
        if (segments.any { !isSafeSegment(it) }) {
            return false
        }
        if (segments.size < 4 || segments[0] != "tenants" || segments[2] != "agent-store") {
            return false
        }
        // Index 1 is the tenant id and index 4 is an item id. Both are free-form safe segments,
        // except that a 5-segment purchases path must end in "restore".
        return when {
            segments.size == 4 && segments[3] == "products" ->
                method == AgentStoreProxyMethod.GET
            segments.size == 4 && segments[3] == "discoverable" ->
                method == AgentStoreProxyMethod.GET
            segments.size == 5 && segments[3] == "products" ->
                method == AgentStoreProxyMethod.GET
            segments.size == 4 && segments[3] == "purchases" ->
                method in setOf(AgentStoreProxyMethod.GET, AgentStoreProxyMethod.POST)
            segments.size == 5 && segments[3] == "purchases" && segments[4] == "restore" ->
                method == AgentStoreProxyMethod.POST
            segments.size == 6 && segments[3] == "purchases" &&
                segments[5] in setOf("renew", "cancel", "usage-packages") ->
                method == AgentStoreProxyMethod.POST
            segments.size == 4 && segments[3] == "checkout-orders" ->
                method == AgentStoreProxyMethod.POST
            segments.size == 6 && segments[3] == "checkout-orders" && segments[5] == "verify" ->
                method == AgentStoreProxyMethod.POST
            segments.size == 4 && segments[3] == "support-escalations" ->
                method in setOf(AgentStoreProxyMethod.GET, AgentStoreProxyMethod.POST)
            segments.size == 6 && segments[3] == "products" && segments[5] == "seats" ->
                method in setOf(AgentStoreProxyMethod.GET, AgentStoreProxyMethod.POST)
            // This matches `products/{id}/seats/{seatId}`, which only DELETE may call.
            segments.size == 7 && segments[3] == "products" && segments[5] == "seats" ->
                method == AgentStoreProxyMethod.DELETE
            segments.size == 6 && segments[3] == "products" && segments[5] == "refund-revoke" ->
                method == AgentStoreProxyMethod.POST
            segments.size == 6 && segments[3] == "products" && segments[5] == "usage-consume" ->
                method == AgentStoreProxyMethod.POST
            else -> false
        }
    }
}
