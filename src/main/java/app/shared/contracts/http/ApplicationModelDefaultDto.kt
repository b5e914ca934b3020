package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The application-wide default model; null when none is set. */
@Serializable
data class ApplicationModelDefaultDto(val modelId: String?)
