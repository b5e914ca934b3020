/*
 * Chat message kinds, HUMAN through ERROR, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class MessageKind { HUMAN, AGENT, AGENT_QUESTION_PREVIEW, SYSTEM, ERROR }
