package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AriaClassification { NOT_PROVEN, SOURCE_PRESENT, TEST_PROVEN, RUNTIME_PROVEN, PRODUCTION_READY }
