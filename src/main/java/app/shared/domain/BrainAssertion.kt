package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One typed statement inside a company-brain note, with its evidence and confidence. */
@Serializable
data class BrainAssertion(
    val assertionId: String,
    val kind: BrainAssertionKind,
    val statement: String,
    val evidenceReferences: List<String> = emptyList(),
    val confidence: KnowledgeConfidence,
    val assertedAt: Instant,
    val verified: Boolean = false,
)
