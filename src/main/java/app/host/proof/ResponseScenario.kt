package app.host.proof

import app.shared.domain.ReplyClassification

/**
 * One expected inbound-response scenario: the label, the reply classifications, the resulting
 * next action, and the expected next message.
 */
internal data class ResponseScenario(
    val label: String,
    val classifications: List<ReplyClassification>,
    val nextAction: String,
    val nextMessage: String,
)
