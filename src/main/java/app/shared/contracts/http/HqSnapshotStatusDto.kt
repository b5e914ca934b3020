/*
 * Overall snapshot status, AVAILABLE, PARTIAL or UNAVAILABLE, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class HqSnapshotStatusDto { AVAILABLE, PARTIAL, UNAVAILABLE }
