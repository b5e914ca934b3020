/*
 * Carries one executive's identity, status, focus, blockers and latest outcome as an immutable
 * kotlinx.serialization record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Every property is required when decoding, because none has a default value.
 */
@Serializable
data class OperatingViewExecutiveRowDto(
    val executiveId: String,
    val displayName: String,
    val roleTitle: String,
    val status: String,
    val currentFocus: String,
    val blockers: List<String>,
    val latestMeaningfulOutcome: String,
)
