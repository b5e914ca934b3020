/*
 * Serializable status of an outbound commercial action, encoded by name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutboundStatus { AUTHORISED, GATE_DENIED, SENT, DELIVERED, REPLIED, FAILED }
