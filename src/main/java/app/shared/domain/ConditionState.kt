package app.shared.domain

import kotlinx.serialization.Serializable

/** Honest evidence level of a readiness condition, weakest first; BLOCKED cannot progress without outside action. */
@Serializable
enum class ConditionState {
    NOT_STARTED,
    SOURCE_PRESENT,
    TEST_PROVEN,
    RUNTIME_PROVEN,
    /**
     * Declared last but not the strongest level: ranking by ordinal would put BLOCKED above
     * RUNTIME_PROVEN.
     */
    BLOCKED;

    /** Only runtime proof satisfies an activation condition; source or test evidence alone still blocks. */
    val isSatisfied: Boolean get() = this == RUNTIME_PROVEN
}
