/*
 * Wraps the company observation bearer token, redacting it from toString and requiring at least 32
 * characters.
 */
package app.host.observe

class NettstayObservationToken internal constructor(
    internal val value: String
) {
    init {
        require(value.length >= 32) { "Nettstay company observation token is too short" }
    }

    override fun toString(): String = "NettstayObservationToken(REDACTED)"

    companion object {
        /**
         * A blank variable yields null, but a non-blank value under 32 characters throws from the
         * constructor.
         */
        fun fromEnvironment(): NettstayObservationToken? =
            System.getenv("COLTER_NETTSTAY_OBSERVATION_TOKEN")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::NettstayObservationToken)
    }
}
