package app.host.executive

/**
 * Thrown when Juno fails closed.
 */
class JunoFailClosedException(message: String) : RuntimeException(message)
