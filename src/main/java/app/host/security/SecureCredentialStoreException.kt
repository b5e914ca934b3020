package app.host.security

/** The secure credential store could not be reached or refused an operation. */
class SecureCredentialStoreException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
