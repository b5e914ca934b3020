package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Whether the evidence supports or refutes.
 */
@Serializable
enum class EvidenceOutcome { SUPPORTS, REFUTES }
