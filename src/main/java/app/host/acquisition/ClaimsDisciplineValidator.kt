/*
 * Flags outbound text that contains any listed phrase. The text is lowercased, and each pattern is
 * tested as a plain substring with no word boundaries. Every hit adds its label, so one label can
 * appear twice. The text is allowed only when nothing matches.
 */
package app.host.acquisition

/**
 * Prohibited-claim guard for any outbound acquisition copy
 * (no ROI guarantees, no CFO-superiority claims, no fabricated traction).
 */
class ClaimsDisciplineValidator {

    data class ClaimsResult(val allowed: Boolean, val violations: List<String>)

    fun validate(text: String): ClaimsResult {
        val lower = text.lowercase()
        val violations = PROHIBITED_PATTERNS.mapNotNull { (label, needle) ->
            if (lower.contains(needle)) label else null
        }
        return ClaimsResult(allowed = violations.isEmpty(), violations = violations)
    }

    companion object {
        /**
         * Only the input is lowercased, so a needle containing uppercase letters could never
         * match. Needles must stay lowercase.
         */
        val PROHIBITED_PATTERNS: List<Pair<String, String>> = listOf(
            "ROI_CLAIM" to "calder saves",
            "ROI_CLAIM" to "calder has produced roi",
            "SUPERIORITY_CLAIM" to "better than a cfo",
            "SUPERIORITY_CLAIM" to "beats a cfo",
            "SUPERIORITY_CLAIM" to "beats consultants",
            "SUPERIORITY_CLAIM" to "beats generic",
            "AUTONOMY_CLAIM" to "fully autonomous",
            "CUSTOMER_CLAIM" to "our customers have",
            "CUSTOMER_CLAIM" to "calder has customers",
            "PRODUCTION_CLAIM" to "production-proven",
            "GUARANTEE" to "guaranteed savings",
            "GUARANTEE" to "we guarantee",
            "MONEY_MOVEMENT" to "moves money for you",
            "TAX_CLAIM" to "files your taxes",
        )
    }
}
