/*
 * Serializable urgency levels, declared from most urgent, IMMEDIATE, down to LOW.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveOsUrgency {
    IMMEDIATE,
    HIGH,
    STANDARD,
    LOW,
}
