package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Kinds of entity that can reference a record, and the record itself. */
@Serializable
enum class MentalThinkingEntityKindDto {
    /**
     * Serialized by name, so renaming or removing a constant breaks decoding of values already
     * sent.
     */
    MENTAL_THINKING_RECORD,
    CONVERSATION,
    MESSAGE,
    INSTRUCTION,
    SESSION,
    AGENT,
    SKILL_VERSION,
    REPOSITORY,
    COMMIT_CHECKPOINT,
}
