package app.shared.domain

/** Moderation actions allowed on synthetic cases without governed review. */
val LOW_RISK_SYNTHETIC_MODERATION_ACTIONS: Set<ModerationCase.Action> = setOf(
    ModerationCase.Action.NO_ACTION,
    ModerationCase.Action.MONITOR,
    ModerationCase.Action.REMIND_OF_GUIDELINES,
    ModerationCase.Action.WARN,
)
