package app.shared.domain

import kotlinx.serialization.Serializable

/** Maturity JUNO's own runtime evidence supports, weakest first. */
@Serializable
enum class JunoClassification { SOURCE_PRESENT, TEST_PROVEN, RUNTIME_PROVEN, OBJECTIVE_PROVEN, PERMANENTLY_ESTABLISHED }
