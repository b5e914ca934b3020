package app.host.module.connector

/** Scenarios a development provider can simulate. */
public enum class DevProviderScenario {
    /**
     * Each constant names one outcome a development provider can be asked to produce.
     */
    READ_OK,
    WRITE_OK,
    BAD_REQUEST,
    AUTH_EXPIRED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    RATE_LIMITED,
    SERVER_ERROR,
    TIMEOUT,
    MALFORMED,
    LARGE_RESPONSE,
}
