package app.host.executive

class RuntimeCompanyExecutiveSource {
    companion object {
        /**
         * Amounts are Long minor units; balance is stored separately from gross and applied
         * payments.
         */
        data class ParsedInvoiceRow(
            val customerName: String,
            val invoiceReference: String,
            val invoicedGrossMinor: Long,
            val recordedAppliedPaymentsMinor: Long,
            val invoiceBalanceMinor: Long,
        )
    }
}
