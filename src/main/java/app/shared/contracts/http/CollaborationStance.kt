package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** An executive's posture; ESCALATE is the most cautious, then HOLD_FOR_EVIDENCE, then COMPARE_OPTIONS. */
@Serializable
enum class CollaborationStance { ESCALATE, HOLD_FOR_EVIDENCE, COMPARE_OPTIONS, NO_ACTION_PROPOSED, WITHHELD }
