package app.shared.domain

/** Discovery halted because continuing would be unsafe (for example a private key was found). */
class DiscoveryFailClosedException(message: String) : RuntimeException(message)
