package app.shared.domain

import kotlinx.serialization.Serializable

/** Named inputs to a deterministic confidence assessment. */
@Serializable
enum class ConfidenceFactor { SOURCE_RELIABILITY, EVIDENCE_FRESHNESS, CORROBORATION, CONTRADICTION, SELF_OBSERVED, EXTERNAL_VALIDATION }
