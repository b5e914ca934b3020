package app.shared.domain

import kotlinx.serialization.Serializable

/** Evidenced maturity of a discovered capability. */
@Serializable
enum class CapabilityClassification { UNKNOWN, DESIGN_ONLY, SOURCE_PRESENT, TEST_PROVEN, RUNTIME_PROVEN, PRODUCTION_PROVEN }
