package app.shared.domain

import kotlinx.serialization.Serializable

/** Strength of a prospect's recorded consent evidence; NONE means nothing was recorded. */
@Serializable
enum class ConsentEvidenceStrength { PROVEN_EXPRESS, PROVEN_INFERRED, PROVEN_DEEMED, NOT_PROVEN, NONE }
