/*
 * Restore validation checks: integrity, schema compatibility, path safety, whether an overwrite is
 * needed, and any errors.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RestoreValidationDto(
    val version: Int,
    val integrityOk: Boolean,
    val schemaCompatible: Boolean,
    val pathSafe: Boolean,
    val overwriteRequired: Boolean,
    val errors: List<String> = emptyList(),
)
