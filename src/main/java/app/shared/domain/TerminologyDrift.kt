package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A conflicting use of a canonical term; the canonical term is preserved. */
@Serializable
data class TerminologyDrift(
    val driftId: String,
    val termId: String,
    val canonicalTerm: String,
    val conflictingDefinition: String,
    val conflictReason: String,
    val canonicalPreserved: Boolean,
    val reconciliationRecord: String,
    val detectedAt: Instant = Clock.System.now(),
) {
    /**
     * Alias of canonicalTerm, getter-only and so not serialized. detectedAt defaults to the
     * current time when absent.
     */
    val canonicalPreferredTerm: String get() = canonicalTerm
}
