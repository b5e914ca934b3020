package app.shared.domain

import kotlinx.serialization.Serializable

/** What a benchmark answer is compared against. */
@Serializable
enum class ComparatorCategory { COLTER_EXECUTIVE, GENERIC_FRONTIER_AI, EXPERIENCED_HUMAN }
