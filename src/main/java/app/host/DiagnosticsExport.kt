/*
 * Bundles one diagnostics snapshot of the host into a single serializable record, pairing identity
 * and timing with counts, provider and remote summaries.
 */
package app.host

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Every nested summary type must also be serializable; the Instant field encodes as an ISO-8601
 * string.
 */
@Serializable
data class DiagnosticsExport(
    val hostVersion: String,
    val sessionId: String,
    val timestamp: Instant,
    val configuration: String,
    val dataDir: String,
    val counts: DiagnosticsCounts,
    val providers: List<DiagnosticsProviderSummary>,
    val remote: DiagnosticsRemoteSummary,
    val redaction: String,
)
