package app.shared.domain

/** A prompt registry or roadmap rule was violated. */
class PromptAuthorityException(message: String) : RuntimeException(message)
