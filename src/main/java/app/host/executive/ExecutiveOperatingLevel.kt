/*
 * Declares three serializable operating levels that can be assigned to an executive.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveOperatingLevel {
    ADVISORY_ONLY,
    SUPERVISED_REVERSIBLE,
    DELEGATED_LOW_RISK,
}
