/*
 * Cell states; per RichDataCellDto, only KNOWN cells carry a value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RichDataCellState { KNOWN, UNKNOWN, MISSING, PARTIAL, STALE, CONTRADICTORY, REDACTED, INCOMPATIBLE }
