package app.shared.domain

import kotlinx.serialization.Serializable

/** Legal pack review ladder; APPROVED_FOR_USE needs independent qualified review and is final. */
@Serializable
enum class LegalPackStatus { DRAFTED, RED_TEAMED, AWAITING_QUALIFIED_REVIEW, REVIEWED_WITH_FINDINGS, APPROVED_FOR_USE }
