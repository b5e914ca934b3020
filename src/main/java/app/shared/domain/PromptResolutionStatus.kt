/*
 * Resolution state of a prompt drift record: open, resolved or rejected.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PromptResolutionStatus { OPEN, RESOLVED, REJECTED }
