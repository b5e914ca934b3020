/*
 * Records one attempted action that broke a protocol, with its type, severity, evidence and
 * resolution status; resolvedAt may be null while createdAt may not.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProtocolViolationRecord(
    val violationId: String,
    val executiveId: String,
    val objectiveId: String?,
    val attemptedAction: String,
    val applicableProtocol: String,
    val violationType: ViolationType,
    val outcomeProduced: String,
    val severity: ViolationSeverity,
    val evidence: List<String>,
    val createdAt: Instant,
    val resolvedAt: Instant?,
    val resolutionStatus: ViolationResolutionStatus,
) {
    /**
     * Read-only alias of createdAt; computed, so it is not serialized.
     */
    val timestamp: Instant get() = createdAt
}
