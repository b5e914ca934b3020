package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether an executive's operating mode permits one action; denialReason is set exactly when denied. */
@Serializable
data class ExecutiveModeDecision(
    val allowed: Boolean,
    val denialReason: String? = null,
    val mode: ExecutiveOperatingMode? = null,
    val executiveId: String,
    val actionClass: ActionClass,
    val action: String,
    val correlationId: String,
)
