package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class StepUpAuthStatus { NONE_REQUIRED, REQUIRED_NOT_MET, VERIFIED }
