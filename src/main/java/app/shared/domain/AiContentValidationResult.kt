package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class AiContentValidationResult(
    val assetId: String,
    val compliant: Boolean,
    val unsafeReason: String?,
)
