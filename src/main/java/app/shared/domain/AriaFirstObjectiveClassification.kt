package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AriaFirstObjectiveClassification {
    FIRST_REAL_OBJECTIVE_NOT_STARTED,
    FIRST_REAL_OBJECTIVE_PARTIAL,
    FIRST_REAL_OBJECTIVE_COMPLETED,
    FIRST_REAL_OBJECTIVE_BLOCKED,
}
