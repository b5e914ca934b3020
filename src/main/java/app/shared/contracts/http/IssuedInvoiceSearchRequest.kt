package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Searches issued invoices in a time window (epoch milliseconds, end exclusive). */
@Serializable
data class IssuedInvoiceSearchRequest(
    val periodStartEpochMs: Long,
    val periodEndEpochMs: Long,
    val environment: ReportingEnvironment,
    val pageSize: Int = 25,
    val cursor: String? = null,
)
