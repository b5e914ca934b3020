/*
 * Enumerates the response decision categories; unlike the risk-category and decision-type enums,
 * it is not marked @Serializable.
 */
package app.host.commercial

enum class JunoResponseDecisionCategory {
    NO_RESPONSE,
    FOUNDER_REVIEW,
    RESPOND,
    ESCALATE,
    COMMERCIAL_HANDOFF,
    CUSTOMER_HANDOFF,
    REPUTATION_ESCALATION,
}
