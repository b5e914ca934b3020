package app.shared.domain

import kotlinx.serialization.Serializable

/** How well a company fact is known; INFERRED and VERIFIED_FACT require an evidence reference. */
@Serializable
enum class FactClassification { VERIFIED_FACT, INFERRED, ASSUMPTION, UNKNOWN, STALE, CONTRADICTED }
