/*
 * Enumerates six response states for an interaction, including handoff and resolution outcomes.
 */
package app.host.commercial

enum class JunoInteractionResponseStatus {
    PENDING_FOUNDER_REVIEW,
    NO_ACTION_NEEDED,
    ESCALATED,
    HANDED_OFF_TO_RHYS,
    HANDED_OFF_TO_ARIA,
    RESOLVED;
}
