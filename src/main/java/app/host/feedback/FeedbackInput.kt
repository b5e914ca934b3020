/*
 * Immutable feedback payload; category defaults to GENERAL and optional context to an empty map.
 */
package app.host.feedback

data class FeedbackInput(
    val product: String,
    val version: String,
    val issue: String,
    val category: String = "GENERAL",
    val optionalContext: Map<String, String> = emptyMap()
) {
    /**
     * Alias of issue, recomputed on each read and never stored separately.
     */
    val message: String get() = issue
}
