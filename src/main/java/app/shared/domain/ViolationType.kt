/*
 * Kinds of governance violation, such as a missing protocol or a scope breach.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ViolationType { MISSING_PROTOCOL, STALE_PROTOCOL, NO_AUTHORITY, MISSING_EVIDENCE, UNRESOLVED_CONTRADICTION, SCOPE_BREACH }
