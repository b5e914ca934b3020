/*
 * Serializable record of one reconciliation check, holding its pass flag, expected and actual
 * values, and variance.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderXeroReconciliationCheckDto(
    val checkKey: String,
    val title: String,
    val passed: Boolean,
    val expectedValue: Double,
    val actualValue: Double,
    val variance: Double,
    val summary: String,
)
