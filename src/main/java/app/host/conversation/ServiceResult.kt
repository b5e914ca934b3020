package app.host.conversation

/** Outcome of a service call: a value, or a failure whose [code] picks the HTTP status (see toStatus). */
sealed class ServiceResult<out T> {
    data class Ok<T>(val value: T) : ServiceResult<T>()

    /**
     * code is a fixed token such as NOT_FOUND or STATE_CONFLICT. message is the readable text.
     */
    data class Failure(val code: String, val message: String) : ServiceResult<Nothing>()
}
