/*
 * Validation outcome with a message and optional remediation text.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ValidationResult(
    val valid: Boolean,
    val message: String,
    val remediation: String?,
)
