/*
 * Run dependency kinds, serialized by name; REQUIRES_COMPLETION_OF is the only one.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class DependencyTypeDto { REQUIRES_COMPLETION_OF }
