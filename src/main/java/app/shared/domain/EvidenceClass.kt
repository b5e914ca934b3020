package app.shared.domain

import kotlinx.serialization.Serializable

/** Strength of the evidence behind a readiness or proof claim, weakest first. */
@Serializable
enum class EvidenceClass { EVIDENCE_NONE, EVIDENCE_TEST, EVIDENCE_CONTROLLED_RUNTIME, EVIDENCE_EXTERNAL_RUNTIME }
