package app.shared.domain

import kotlinx.serialization.Serializable

/** Who may send a follow-up: the executive alone, after executive review, after operator approval, or nobody. */
@Serializable
enum class FollowUpAuthorityClass { AUTONOMOUS, EXECUTIVE_REVIEW, OPERATOR_APPROVAL, PROHIBITED }
