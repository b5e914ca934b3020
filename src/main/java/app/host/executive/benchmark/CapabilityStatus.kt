package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** Status of a capability. [IMPLEMENTED_NOT_PROVEN] stops short of [PROVEN]:
 *  the feature exists but has not been shown to work. */
@Serializable
enum class CapabilityStatus { PROVEN, PARTIAL, IMPLEMENTED_NOT_PROVEN, BLOCKED, MISSING, SUPERSEDED }
