package app.host.delivery

import kotlinx.serialization.Serializable

/** A proposed change to one source file, given as complete content or as exact replacements. */
@Serializable
public data class DeliverySourceChange(
    val path: String,
    val beforeHash: String,
    val content: String,
    // Exact replacements applied in order to the original source instead of supplying complete content.
    val replacements: List<DeliverySourceReplacement> = emptyList(),
) {
    /** Derive complete final content from an immutable preceding source without trusting proposal bytes. */
    internal fun materialize(original: DeliverySourceChange): DeliverySourceChange {
        require(original.path == path && original.beforeHash == beforeHash && original.replacements.isEmpty()) {
            "Proposal does not identify the exact frozen source"
        }
        // With no replacements the proposal's own content is returned unchanged.
        if (replacements.isEmpty()) return this
        // A "MISSING" preceding hash has no source to search, so such a change must supply
        // complete content.
        require(
            content.isEmpty() &&
            beforeHash != "MISSING" &&
            replacements.size <= 16,
        ) {
            "Existing-file replacements cannot also supply complete content"
        }
        var result = original.content
        for (replacement in replacements) {
            require(
                replacement.before.isNotEmpty() &&
                replacement.before != replacement.after &&
                '\u0000' !in replacement.before &&
                '\u0000' !in replacement.after,
            ) { "A replacement requires distinct nonbinary source text" }
            val offset = result.indexOf(replacement.before)
            // Each search runs on the result of earlier replacements, so a later one can match
            // text an earlier one inserted; requiring one match keeps the edit site unambiguous.
            require(offset >= 0 && result.indexOf(replacement.before, offset + 1) < 0) {
                "A replacement must match exactly once in the preceding source"
            }
            val end = offset + replacement.before.length
            result = result.replaceRange(offset, end, replacement.after)
            // The bound is checked in UTF-8 bytes after every step, so an oversized intermediate
            // fails even if a later replacement would shrink it.
            require(result.toByteArray(Charsets.UTF_8).size <= 200000) {
                "Materialized proposal exceeded the source bound"
            }
        }
        // Clearing replacements makes the result a complete-content change.
        return copy(content = result, replacements = emptyList())
    }
}
