/*
 * Serializable evidence class for snapshots and their metrics, encoded by name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ObserveEvidenceLabel { LIVE_PRODUCTION, SYNTHETIC, UNKNOWN }
