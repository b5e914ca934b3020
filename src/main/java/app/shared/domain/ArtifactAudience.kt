package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ArtifactAudience { INTERNAL, STANDARD_CUSTOMER, EXECUTIVE_BOARD }
