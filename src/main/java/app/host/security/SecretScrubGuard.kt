package app.host.security

/**
 * Refuses text that carries credential material before it reaches a prompt or a stored company
 * record. The rejection names only the kind of secret found, never the matched text.
 */
object SecretScrubGuard {
    /**
     * Labels appear in the rejection in this order; each kind is reported once however often it
     * matches, and any single match rejects.
     */
    private val patterns: List<Pair<String, Regex>> = listOf(
        "private key" to Regex("-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----"),
        "AWS access key" to Regex("\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b"),
        "GitHub token" to Regex("\\b(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,})\\b"),
        "API secret key" to Regex("\\bsk-(?:ant-|proj-|live-|test-)?[A-Za-z0-9_-]{20,}"),
        "payment secret key" to Regex("\\b(?:sk|rk)_(?:live|test)_[A-Za-z0-9]{16,}\\b"),
        "Slack token" to Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}"),
        "Google API key" to Regex("\\bAIza[0-9A-Za-z_-]{35}\\b"),
        "JSON web token" to Regex("\\beyJ[A-Za-z0-9_-]{10,}\\.eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}"),
        "bearer credential" to Regex("(?i)\\bbearer\\s+[A-Za-z0-9._~+/-]{24,}=*"),
        "credential in URL" to Regex("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s/:@\"']+:[^\\s/@\"']+@"),
        "credential assignment" to Regex(
            "(?i)\\b(?:password|passwd|secret|api[_-]?key|access[_-]?token|refresh[_-]?token|client[_-]?secret)" +
                "\\s*[:=]\\s*['\"]?[^\\s'\",;]{8,}",
        ),
    )

    /** The kinds of secret found in [text]; empty when it is clear. */
    private fun findings(text: String): List<String> = patterns.filter { (_, regex) -> regex.containsMatchIn(text) }.map { it.first }

    /** Throws [SecretInPromptException] when [text] carries secret material. */
    fun requireClear(text: String) {
        // Every pattern runs, so the message lists all kinds found, e.g. "(AWS access key, bearer
        // credential)".
        val found = findings(text)
        if (found.isNotEmpty()) {
            // Only the labels go into the message, so it can be logged without repeating the
            // secret.
            throw SecretInPromptException("Secret material rejected (${found.joinToString()})")
        }
    }
}
