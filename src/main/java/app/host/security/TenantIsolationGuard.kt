package app.host.security

import java.util.regex.Pattern

/**
 * The shared deny list that keeps another organisation's tenancy out of Colter contexts. Patterns
 * are lowercase and matched anywhere in a lowercased payload; `[-._ ]?` allows separator variants.
 */
object TenantIsolationGuard {
    /**
     * Patterns are unanchored and are matched against a lowercased payload, so a new entry must be
     * lowercase or it can never match.
     */
    val defaultEroadDenyPatterns: List<Pattern> = listOf(
        Pattern.compile("eroad"),
        Pattern.compile("erams[-._ ]?prod"),
    )

    /** Tenant ids this host is allowed to act for (`COLTER_TENANT_ALLOW_LIST`, comma-separated); empty when unset. */
    fun allowList(): List<String> =
        System.getenv("COLTER_TENANT_ALLOW_LIST").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
