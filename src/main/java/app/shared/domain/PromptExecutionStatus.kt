package app.shared.domain

import kotlinx.serialization.Serializable

/** Declared in order of progress: dependency checks compare ordinals, so SUPERSEDED and BLOCKED never satisfy one. */
@Serializable
enum class PromptExecutionStatus { SUPERSEDED, BLOCKED, NOT_STARTED, IN_PROGRESS, IMPLEMENTED, TEST_PROVEN, RUNTIME_PROVEN, COMPLETED }
