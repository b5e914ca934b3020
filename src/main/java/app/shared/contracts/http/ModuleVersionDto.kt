/*
 * Module version as separate major, minor and patch integers.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ModuleVersionDto(
    val major: Int,
    val minor: Int,
    val patch: Int,
)
