package app.host.account

/** The local model runtime could not be started or could not answer; [status] and [code] go to the caller. */
class EnterpriseRuntimeExecutionException(
    val status: Int,
    val code: String,
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
