/*
 * Serializable record of a typed dependency that links one item id to another.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryDependency(
    val fromItemId: String,
    val toItemId: String,
    val kind: DependencyKind,
)
