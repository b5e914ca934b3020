package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalBindingState { REQUESTED, GRANTED, DENIED, CONSUMED }
