package app.host.executive

/** Text hygiene for free text that decision-assurance records carry. */
object ExecutiveDecisionAssurance {
    /** Control characters become spaces, whitespace runs collapse, and the result is capped at [max] characters. */
    fun clean(text: String, max: Int = 300): String {
        val flat = text.map { if (it.isISOControl()) ' ' else it }.joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
        // One character is kept for the ellipsis, so 400 characters at max 300 become 299 plus
        // "…".
        return if (flat.length <= max) flat else flat.take((max - 1).coerceAtLeast(0)).trimEnd() + "…"
    }
}
