/*
 * Translates foundation failure codes into delivery states.
 */
package app.host.delivery

/**
 * Matching is exact and case-sensitive; any unrecognized code, including empty, yields
 * BLOCKED_INTERNAL.
 */
fun deliveryFoundationFailureState(code: String): DeliveryState = when (code) {
    "AUTHORITY_DENIED" -> DeliveryState.BLOCKED_HUMAN
    "STATE_CONFLICT" -> DeliveryState.STATE_CONFLICT
    "REMOTE_FAILED" -> DeliveryState.BLOCKED_EXTERNAL
    else -> DeliveryState.BLOCKED_INTERNAL
}
