package app.shared.domain

/** Subjects no reality merge may ever change: money movement, tenant and customer-data boundaries, authority, audit. */
object ConstitutionalKernel {
    private val protectedFragments = listOf(
        "constitution", "kernel", "money", "payment", "payroll", "tenant-boundary", "customer-data",
        "audit", "authority", "kill-switch", "policy-version",
    )

    /** Case-insensitive; '.', '_' and spaces count as '-', so "customer_data.owner" is protected. */
    fun protects(subject: String): Boolean {
        // Example: "Customer_Data.Owner" becomes "customer-data-owner"; a run of separators
        // collapses to one '-'.
        val s = subject.lowercase().replace(Regex("[._\\s]+"), "-")
        // Substring match, so "prepayment" is protected through "payment".
        return protectedFragments.any { s.contains(it) }
    }
}
