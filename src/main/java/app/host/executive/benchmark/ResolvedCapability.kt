/*
 * Holds one capability's kind, claimed and resolved status, reasons and summary as
 * kotlinx-serializable data.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedCapability(
    val capability: String,
    val kind: CapabilityKind,
    val claimed: CapabilityStatus,
    val resolved: CapabilityStatus,
    val reasons: List<String>,
    val summary: String,
)
