package app.shared.domain

import kotlinx.serialization.Serializable

/** Maturity EZRA's own runtime evidence supports, weakest first. */
@Serializable
enum class EzraClassification { SOURCE_PRESENT, TEST_PROVEN, RUNTIME_PROVEN, OBJECTIVE_PROVEN, PERMANENTLY_ESTABLISHED }
