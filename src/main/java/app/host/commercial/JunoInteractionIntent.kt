/*
 * Enumerates twelve intents an interaction may express, ending with UNKNOWN.
 */
package app.host.commercial

enum class JunoInteractionIntent {
    LEARN,
    BUY,
    EVALUATE,
    EXPAND,
    RENEW,
    COMPLAIN,
    GET_SUPPORT,
    PARTNER,
    CONNECT,
    REFER,
    DISENGAGE,
    UNKNOWN;
}
