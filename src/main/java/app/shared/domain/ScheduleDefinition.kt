package app.shared.domain

import kotlinx.serialization.Serializable

/** A company operating-cadence schedule; registered disabled and enabled only with operator approval. */
@Serializable
data class ScheduleDefinition(
    val scheduleId: String,
    val name: String,
    val cadenceType: CadenceType,
    val cronExpression: String,
    val ownerExecutiveId: String,
    val purpose: String,
    val enabled: Boolean = false,
    val status: ScheduleStatus = ScheduleStatus.DISABLED,
) {
    /**
     * Serialized by name. cronExpression is still required for every cadence, EVENT_DRIVEN
     * included.
     */
    @Serializable
    enum class CadenceType { DAILY, WEEKLY, MONTHLY, QUARTERLY, EVENT_DRIVEN }
}
