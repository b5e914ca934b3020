package app.host.executive

/**
 * Ordered from least to most restricted, by whether an action needs approval.
 */
public enum class AuthorityDecision {
    /** May be performed without approval. */
    AUTONOMOUS,

    /** Requires approval before it may proceed. */
    APPROVAL_REQUIRED,

    /** May never be performed. */
    PROHIBITED,
}
