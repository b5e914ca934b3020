/*
 * Ranks response urgency from IMMEDIATE down to NONE, so ordinal comparisons follow that declared
 * order.
 */
package app.host.commercial

enum class JunoResponseUrgency {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW,
    NONE,
}
