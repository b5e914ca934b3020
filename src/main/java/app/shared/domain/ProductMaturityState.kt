package app.shared.domain

import kotlinx.serialization.Serializable

/** Evidenced product maturity, least to most mature; claims may not overstate it. */
@Serializable
enum class ProductMaturityState { DESIGN, IMPLEMENTED, TEST_PROVEN, RUNTIME_PROVEN, GENERAL_AVAILABILITY }
