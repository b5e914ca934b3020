/*
 * Carries one quality finding as ten plain string fields that kotlinx.serialization can encode and
 * decode.
 */
package app.host

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class QualityFindingRecordDto (
    val findingId: String,
    val severity: String,
    val ruleKey: String,
    val tool: String,
    val description: String,
    val impact: String,
    val component: String,
    val requiredFix: String,
    val owner: String,
    val status: String,
)
