/*
 * Builds a snapshot of operator-supplied production evidence by reading a fixed set of environment
 * variables through fromEnvironment. Text values are kept only when they are not blank. Timestamps
 * go through readInstant and yes/no flags through readTruthLock. Every field is nullable, so an
 * unset or unusable variable becomes null rather than an error, and a default-constructed instance
 * holds no evidence at all.
 */
package app.host.observe

import kotlinx.datetime.Instant

/**
 * Runtime operator evidence, read from declared environment variables.
 */
data class NettstayProductionEvidence(
    val productionCommit: String? = null,
    val productionEvidenceRef: String? = null,
    val productionEvidenceObservedAt: Instant? = null,
    val azureMonthToDateCostNzd: String? = null,
    val azureCostObservedAt: Instant? = null,
    val truthLocksEvidenceRef: String? = null,
    val truthLocksObservedAt: Instant? = null,
    val realCustomerProof: Boolean? = null,
    val realRevenueProof: Boolean? = null,
    val stripeCheckoutProven: Boolean? = null,
    val nzTaxRulesProductionProven: Boolean? = null,
    val payingCustomerDatabaseSuitable: Boolean? = null
) {
    companion object {
        /**
         * Each call rereads the environment and builds a new instance; nothing is cached between
         * calls.
         */
        fun fromEnvironment(): NettstayProductionEvidence {
            // A value of only spaces counts as unset, but any other text is kept exactly as given,
            // without trimming.
            val evidenceRef = System.getenv("COLTER_NETTSTAY_PRODUCTION_EVIDENCE_REF")?.takeIf { it.isNotBlank() }
            val commit = System.getenv("COLTER_NETTSTAY_PRODUCTION_COMMIT")?.takeIf { it.isNotBlank() }
            val evidenceObservedAt = readInstant("COLTER_NETTSTAY_PRODUCTION_EVIDENCE_OBSERVED_AT")
            // The cost stays a string and is never checked to be numeric, so "12.50" and "n/a" are
            // both kept.
            val azureCost = System.getenv("COLTER_NETTSTAY_AZURE_MTD_COST_NZD")?.takeIf { it.isNotBlank() }
            val azureCostObservedAt = readInstant("COLTER_NETTSTAY_AZURE_COST_OBSERVED_AT")
            val truthLocksRef = System.getenv("COLTER_NETTSTAY_TRUTH_LOCKS_EVIDENCE_REF")?.takeIf { it.isNotBlank() }
            val truthLocksObservedAt = readInstant("COLTER_NETTSTAY_TRUTH_LOCKS_OBSERVED_AT")
            // Each flag is read on its own: "YES" gives true, "1" gives null, and an unset
            // variable gives null.
            val realCustomerProof = readTruthLock("COLTER_NETTSTAY_REAL_CUSTOMER_PROOF")
            val realRevenueProof = readTruthLock("COLTER_NETTSTAY_REAL_REVENUE_PROOF")
            val stripeCheckoutProven = readTruthLock("COLTER_NETTSTAY_STRIPE_CHECKOUT_PROVEN")
            val nzTaxRulesProductionProven = readTruthLock("COLTER_NETTSTAY_NZ_TAX_RULES_PRODUCTION_PROVEN")
            val payingCustomerDatabaseSuitable = readTruthLock("COLTER_NETTSTAY_PAYING_CUSTOMER_DB_SUITABLE")
            return NettstayProductionEvidence(
                productionCommit = commit,
                productionEvidenceRef = evidenceRef,
                productionEvidenceObservedAt = evidenceObservedAt,
                azureMonthToDateCostNzd = azureCost,
                azureCostObservedAt = azureCostObservedAt,
                truthLocksEvidenceRef = truthLocksRef,
                truthLocksObservedAt = truthLocksObservedAt,
                realCustomerProof = realCustomerProof,
                realRevenueProof = realRevenueProof,
                stripeCheckoutProven = stripeCheckoutProven,
                nzTaxRulesProductionProven = nzTaxRulesProductionProven,
                payingCustomerDatabaseSuitable = payingCustomerDatabaseSuitable
            )
        }

        /**
         * Reads an ISO-8601 instant from the environment. Blank or invalid text
         * yields `null`.
         */
        private fun readInstant(name: String): Instant? {
            // Unset and blank values both return null here, before any parse is attempted.
            val value = System.getenv(name)?.takeIf { it.isNotBlank() } ?: return null
            // runCatching turns a parse exception into null, so text such as "soon" yields null
            // instead of throwing.
            return runCatching { Instant.parse(value) }.getOrNull()
        }

        /** Accepts only explicit operator truth-lock values; any other value yields `null`. */
        private fun readTruthLock(name: String): Boolean? {
            // The value is trimmed and lowercased first, so " Yes " and "TRUE" both match below.
            val value = System.getenv(name)?.trim()?.lowercase() ?: return null
            // Only these four words match; "1", "on" or "y" yield null, meaning unknown rather
            // than false.
            return when (value) {
                "true", "yes" -> true
                "false", "no" -> false
                else -> null
            }
        }
    }
}
