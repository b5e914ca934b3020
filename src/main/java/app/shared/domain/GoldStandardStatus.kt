package app.shared.domain

import kotlinx.serialization.Serializable

/** A gold-standard artifact class is usable as a reference only once APPROVED. */
@Serializable
enum class GoldStandardStatus { DRAFT, APPROVED, RETIRED }
