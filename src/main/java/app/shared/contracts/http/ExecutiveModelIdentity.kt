package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Which model produced an executive output. */
@Serializable
data class ExecutiveModelIdentity(
    val provider: String,
    val modelId: String,
    val local: Boolean,
)
