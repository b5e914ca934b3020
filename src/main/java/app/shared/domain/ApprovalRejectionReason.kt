package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalRejectionReason {
    NOT_FOUND,
    WRONG_TENANT,
    ACTION_CHANGED,
    CONTENT_CHANGED,
    STALE_POLICY_VERSION,
    DENIED,
    ALREADY_CONSUMED,
    EXPIRED,
    STEP_UP_AUTH_NOT_MET,
    KILL_SWITCH_ENGAGED,
}
