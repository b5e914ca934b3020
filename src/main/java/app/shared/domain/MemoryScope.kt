package app.shared.domain

import kotlinx.serialization.Serializable

/** Vault paths an executive may read and write; restricted paths are never exposed. */
@Serializable
data class MemoryScope(
    val allowedReadPaths: List<String>,
    val allowedWritePaths: List<String>,
    val restrictedPrivatePaths: List<String> = emptyList(),
)
