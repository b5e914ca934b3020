package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A capability a module declares; write capabilities change provider state. */
@Serializable
data class ModuleCapabilityDto(
    val id: String,
    val moduleId: String,
    val key: String,
    val name: String,
    val write: Boolean,
    val description: String = "",
)
