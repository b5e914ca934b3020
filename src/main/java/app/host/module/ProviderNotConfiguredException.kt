package app.host.module

/**
 * Signals that a required provider is not configured.
 */
class ProviderNotConfiguredException(message: String) : IllegalStateException(message)
