package app.shared.domain

/** Moderation actions that always need governed human review before they are applied. */
val HIGH_IMPACT_MODERATION_ACTIONS: Set<ModerationCase.Action> = setOf(
    ModerationCase.Action.SUSPEND,
    ModerationCase.Action.BAN,
    ModerationCase.Action.REMOVE_CONTENT,
    ModerationCase.Action.ESCALATE_TO_LEGAL,
)
