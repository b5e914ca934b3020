/*
 * Serializable two-value tag that marks a signal as either an opportunity or a threat.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionSignalDirection { OPPORTUNITY, THREAT }
