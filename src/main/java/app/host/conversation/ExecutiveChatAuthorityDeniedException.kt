package app.host.conversation

/** Executive chat authority refused; [code] is the machine-readable reason sent to the client. */
class ExecutiveChatAuthorityDeniedException(val code: String) : SecurityException(code)
