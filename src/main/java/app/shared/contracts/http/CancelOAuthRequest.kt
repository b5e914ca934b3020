package app.shared.contracts.http

/** The older cancel route takes the same body as the attempt-scoped one. */
typealias CancelOAuthRequest = CancelOAuthAttemptRequest
