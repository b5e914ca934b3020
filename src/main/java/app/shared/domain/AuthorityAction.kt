package app.shared.domain

import kotlinx.serialization.Serializable

/** One action in an executive authority policy; a scope of "*" matches every scope. */
@Serializable
data class AuthorityAction(
    val action: String,
    val scope: String,
    val restrictions: List<String> = emptyList(),
) {
    /**
     * Alias of restrictions with no backing field, so it is never serialized.
     */
    val constraints: List<String> get() = restrictions
}
