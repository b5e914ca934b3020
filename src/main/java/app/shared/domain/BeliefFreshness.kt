package app.shared.domain

import kotlinx.serialization.Serializable

/** Beliefs age VERIFIED -> AGING -> STALE unless re-verified; UNKNOWN counts as stale. */
@Serializable
enum class BeliefFreshness { VERIFIED, AGING, STALE, UNKNOWN }
