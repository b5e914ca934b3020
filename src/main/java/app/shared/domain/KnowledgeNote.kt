package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The structured projection of one company-brain note. */
@Serializable
data class KnowledgeNote(
    val noteId: String,
    val tenantId: String = "colter-hq",
    val title: String,
    val knowledgeType: KnowledgeType,
    val status: KnowledgeStatus = KnowledgeStatus.ACTIVE,
    val owner: String,
    val authorFamily: String? = null,
    val scope: String? = null,
    val visibility: CompanyVisibility? = null,
    val confidentiality: NoteConfidentiality? = null,
    val createdAt: Instant = Clock.System.now(),
    val updatedAt: Instant = createdAt,
    val expiresAt: Instant? = null,
    val reviewDate: Instant? = null,
    val version: Int = 1,
    val authoritativeStatus: AuthoritativeStatus,
    val freshnessState: FreshnessState = FreshnessState.UNKNOWN,
    val sourceRecency: Instant? = null,
    val sourceReferences: List<String> = emptyList(),
    val evidenceReferences: List<String> = emptyList(),
    val relatedObjectives: List<String> = emptyList(),
    val retentionClassification: RetentionClassification? = null,
    val canonicalPath: String? = null,
    val assertions: List<BrainAssertion> = emptyList(),
    val supersedes: List<String> = emptyList(),
    val supersededBy: List<String> = emptyList(),
)
