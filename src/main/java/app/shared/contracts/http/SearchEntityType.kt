/*
 * Kinds of searchable entity; SearchResultDto.type holds one, sent by its constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SearchEntityType {
    CONVERSATION,
    MESSAGE,
    AGENT,
    SKILL,
    SESSION,
    WORKTREE,
    ACTIVITY,
    MENTAL_THINKING,
    SHARED_MEMORY,
    CHECKPOINT,
}
