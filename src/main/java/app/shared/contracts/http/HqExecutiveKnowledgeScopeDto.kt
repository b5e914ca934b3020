package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** access is "read", "write" or "restricted". */
@Serializable
data class HqExecutiveKnowledgeScopeDto(
    val scope: String,
    val access: String,
)
