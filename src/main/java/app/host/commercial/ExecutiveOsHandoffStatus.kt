/*
 * Serializable handoff statuses, from creation and acceptance to completion, rejection or return
 * for more information.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveOsHandoffStatus {
    CREATED,
    ACCEPTED,
    IN_PROGRESS,
    COMPLETED,
    REJECTED,
    RETURNED_FOR_INFORMATION,
}
