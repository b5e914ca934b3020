package app.shared.domain

import kotlinx.serialization.Serializable

/** Why two pieces of evidence disagree; UNRESOLVED until someone establishes the cause. */
@Serializable
enum class EvidenceConflictReason { CONFLICTING_VALUES, DIFFERENT_TIME_PERIODS, DIFFERENT_SCOPE, SOURCE_RELIABILITY, UNRESOLVED }
