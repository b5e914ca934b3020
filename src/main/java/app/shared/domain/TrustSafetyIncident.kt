/*
 * Records a community incident with its type and severity; it starts OPEN, with
 * irreversibleActionAgainstRealMember false unless the caller sets them.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TrustSafetyIncident(
    val incidentId: String,
    val communityId: String,
    val type: Type,
    val description: String,
    val severity: RiskSeverity,
    val irreversibleActionAgainstRealMember: Boolean = false,
    val status: Status = Status.OPEN,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * Incident categories; constants serialize by name.
     */
    @Serializable
    enum class Type { SAFETY_THREAT, HARASSMENT, DATA_EXPOSURE, SCAM, IMPERSONATION, ABUSE }

    /**
     * Handling states; new incidents default to OPEN.
     */
    @Serializable
    enum class Status { OPEN, CONTAINED, RESOLVED }
}
