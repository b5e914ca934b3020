/*
 * Serializable compaction lifecycle states, including completed, failed, cancelled, interrupted
 * and superseded.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CompactionStateDto { REQUESTED, COLLECTING, COMPLETED, FAILED, CANCELLED, INTERRUPTED, SUPERSEDED }
