package app.host.executive

/** Signals a Conductor policy refusal; [code] is the stable reason code sent to the caller. */
class ConductorPolicyDeniedException(
    val code: String,
    message: String
) : IllegalStateException(message)
