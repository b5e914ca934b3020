/*
 * Kinds of coordination dependency: blocking, approval required, or informational.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CoordinationDependencyType { BLOCKING, APPROVAL_REQUIRED, INFORMATIONAL }
