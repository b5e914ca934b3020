package app.host.security

/** Thrown when text bound for a prompt or a company record carries secret material. */
class SecretInPromptException(message: String) : IllegalArgumentException(message)
