/*
 * Serializable input naming a support case and the plain-text state to move it into.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class SupportTransitionRequest(
    val supportId: String,
    val newState: String,
    val owner: String? = null,
    val resolution: String? = null,
    val lessonRef: String? = null,
)
