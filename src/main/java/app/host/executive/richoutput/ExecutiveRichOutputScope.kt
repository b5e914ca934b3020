package app.host.executive.richoutput

import kotlinx.datetime.Instant

/**
 * Identity and validity window of a rich-output dataset.
 */
data class ExecutiveRichOutputScope(
    val datasetId: String,
    val version: String,
    val conversationIds: List<String>,
    val permissionVersion: String,
    val asOf: Instant,
    val validUntil: Instant,
    val timeZone: String,
)
