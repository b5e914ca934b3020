/*
 * Serializable lesson that compares the expected and actual result of an executive's objective. It
 * links the evidence, modified files, any production equivalent with its build receipt, and
 * related brain notes and decisions. Its derived lists merge related reference fields on each
 * read.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A reviewed lesson, linked to the knowledge it improves and the evidence behind it. */
@Serializable
data class LessonRecord(
    val lessonId: String,
    val objectiveId: String,
    val executiveId: String,
    val objective: String,
    val action: String,
    val expectedResult: String,
    val actualResult: String,
    val evidenceLedgerEntryId: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val modifiedBy: String,
    val modifiedFiles: List<String> = emptyList(),
    val productionEquivalent: String? = null,
    val productionEquivalentImplemented: Boolean = false,
    val buildReceiptRef: String? = null,
    val productionModificationEvidenceRefs: List<String> = emptyList(),
    val brainNoteRefs: List<String> = emptyList(),
    val relatedDecisionIds: List<String> = emptyList(),
    val sourceEvidenceRefs: List<String> = emptyList(),
    val reviewStatus: LessonReviewStatus = LessonReviewStatus.PENDING_REVIEW,
    val createdAt: Instant,
) {
    /**
     * Alias of executiveId; not serialised.
     */
    val originatingExecutive: String get() = executiveId
    /**
     * Joins evidenceRefs then sourceEvidenceRefs and drops repeats, keeping first-occurrence
     * order: [e1, e2] plus [e2, e3] gives [e1, e2, e3]. It is recomputed on every access.
     */
    val supportingEvidence: List<String> get() = (evidenceRefs + sourceEvidenceRefs).distinct()
    /** Brain notes and decisions the lesson improves. */
    val knowledgeLinks: List<String> get() = (brainNoteRefs + relatedDecisionIds).distinct()
}
