package app.shared.domain

import kotlinx.serialization.Serializable

/** Strength of causal evidence behind a growth result; CORRELATIONAL and DESCRIPTIVE_ONLY never support causal claims. */
@Serializable
enum class CausalConfidenceState { CAUSAL_RANDOMISED, QUASI_EXPERIMENTAL, CORRELATIONAL, DESCRIPTIVE_ONLY, INVALID }
