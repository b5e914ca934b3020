/*
 * Enumerates the four handoff states; declaration order fixes each constant's ordinal.
 */
package app.host.commercial

enum class JunoHandoffStatus {
    OPEN,
    ACKNOWLEDGED,
    ACTIONED,
    DISMISSED,
}
