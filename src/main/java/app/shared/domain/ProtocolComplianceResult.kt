/*
 * Outcome of a protocol compliance check: compliant, or blocked.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ProtocolComplianceResult { COMPLIANT, BLOCKED }
