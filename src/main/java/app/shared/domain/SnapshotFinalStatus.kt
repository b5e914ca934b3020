/*
 * Final outcome of a snapshot: complete, partial, or blocked.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SnapshotFinalStatus { COMPLETE, PARTIAL, BLOCKED }
