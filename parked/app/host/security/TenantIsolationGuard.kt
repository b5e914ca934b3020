package app.host.security

import java.util.regex.Pattern

/**
 * The shared deny list that keeps another organisation's tenancy out of Colter contexts. Patterns
 * are lowercase and matched anywhere in a lowercased payload; `[-._ ]?` allows separator variants.
 */
object TenantIsolationGuard {
    val defaultEroadDenyPatterns: List<Pattern> = listOf(
        Pattern.compile("eroad"),
        Pattern.compile("erams[-._ ]?prod"),
    )
}
