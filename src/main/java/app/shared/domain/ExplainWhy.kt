package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The reasoning behind one recommendation: evidence, alternatives, confidence and unknowns. */
@Serializable
data class ExplainWhy(
    val explainId: String,
    val recommendationRef: String,
    val observation: String,
    val supportingEvidence: List<String> = emptyList(),
    val reasoning: String,
    val alternatives: List<String> = emptyList(),
    val rejectedOptions: List<String> = emptyList(),
    val confidence: ConfidenceAssessment,
    val risk: String? = null,
    val unknowns: List<String> = emptyList(),
    val whyNow: String? = null,
    val assumptions: List<String> = emptyList(),
    val retrievalReceiptRef: String? = null,
    val createdAt: Instant,
)
