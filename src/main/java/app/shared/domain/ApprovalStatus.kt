package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalStatus { PENDING, APPROVED, REJECTED, EXPIRED }
