/*
 * Serializable result of one quality check; finding and remediation default to null when omitted.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class EzraQualityCheckItem(
    val checkCode: String,
    val label: String,
    val passed: Boolean,
    val finding: String? = null,
    val remediation: String? = null,
)
