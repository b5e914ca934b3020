/*
 * Immutable input for opening a support request.
 */
package app.host.ops

/**
 * Callers must give tenantId, source, category and title; the other fields default, with
 * workaroundAvailable true and affectedCount one.
 */
data class CreateSupportRequest(
    val tenantId: String,
    val source: SupportSource,
    val category: String,
    val title: String,
    val detail: String = "",
    val security: Boolean = false,
    val serviceUnavailable: Boolean = false,
    val dataLossRisk: Boolean = false,
    val customerImpact: Boolean = false,
    val workaroundAvailable: Boolean = true,
    val affectedCount: Int = 1,
    val evidenceId: String = "",
)
