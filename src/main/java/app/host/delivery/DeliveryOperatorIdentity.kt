package app.host.delivery

import com.sun.security.auth.module.UnixSystem

object DeliveryOperatorIdentity {
    fun requireOperator(expected: String): String {
        val principal = UnixSystem()
        // Root (uid 0) is refused even when its username matches the expected operator.
        require(principal.username == expected && principal.uid != 0L) {
            "The native local principal is not the authorised delivery operator"
        }
        return principal.username
    }

    // A human decision must come from the operator at an interactive
    // terminal; invocations without a console are refused.
    fun requireInteractiveOperator(expected: String): String {
        val operator = requireOperator(expected)
        // System.console() is null when input or output is redirected, so piped or background runs
        // fail here after the operator check.
        require(System.console() != null) {
            "Human decisions require the operator's interactive terminal, not a worker or scripted invocation"
        }
        return operator
    }
}
