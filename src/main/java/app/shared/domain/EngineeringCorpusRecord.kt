/*
 * Serializable corpus entry with source, ownership, optional tenant, learning class, optional task
 * class, patch and evaluation references, outcome, time, and trace id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An improvement-corpus entry; [consent] is the learning class it was recorded under. */
@Serializable
data class EngineeringCorpusRecord(
    val corpusId: String,
    val source: String,
    val ownership: String,
    val tenantId: String? = null,
    val consent: EngineeringLearningClass,
    val taskClass: EngineeringTaskClass? = null,
    val patchRef: String? = null,
    val evaluationRef: String? = null,
    val outcome: String? = null,
    val recordedAt: Instant,
    val traceId: String,
) {
    /**
     * corpusRecordId and learningClass are unserialized aliases of corpusId and consent.
     */
    val corpusRecordId: String get() = corpusId
    val learningClass: EngineeringLearningClass get() = consent
}
