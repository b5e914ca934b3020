/*
 * Serializable two-value enum; kotlinx encodes each constant by its declared name.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorAutonomyBoundary {
    AUTONOMOUS,
    FOUNDER_HQ_EXCEPTION_APPROVAL
}
