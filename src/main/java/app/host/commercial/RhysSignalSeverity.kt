/*
 * Serializable severity levels, declared from CRITICAL down to LOW, each encoded by its constant
 * name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysSignalSeverity {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
}
