/*
 * Holds a security skill's metadata as an immutable, serializable value.
 */
package app.host.security

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every field present.
 */
@Serializable
data class AdaptedSecuritySkillDescriptor(
    val skillId: String,
    val version: String,
    val ownerExecutiveId: String,
    val provenance: String,
    val attribution: String,
    val compatibility: String,
    val environmentAssumptions: String,
    val resourcePath: String,
    val cliTools: List<String>,
    val instructionPreview: String
)
