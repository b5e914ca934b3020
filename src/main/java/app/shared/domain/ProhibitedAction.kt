package app.shared.domain

import kotlinx.serialization.Serializable

/** An action an executive may never take, whatever its mode or approvals. */
@Serializable
data class ProhibitedAction(
    val action: String,
    val reason: String,
)
