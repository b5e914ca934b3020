package app.host.account

/** Execution in the Personal Workspace was refused; [status] and [code] become the HTTP answer. */
class PersonalExecutionDeniedException(
    val code: String,
    val status: Int,
    val customerMessage: String,
) : RuntimeException(customerMessage) {
    /**
     * The message is always exactly the customer message passed in.
     */
    override val message: String get() = customerMessage
}
