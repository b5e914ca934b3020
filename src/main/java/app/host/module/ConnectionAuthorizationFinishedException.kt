package app.host.module

/** The recorded authorization can no longer be completed. */
class ConnectionAuthorizationFinishedException : IllegalStateException(
    "The recorded authorization is expired, cancelled, or already used. Start a new explicit authorization.",
)
