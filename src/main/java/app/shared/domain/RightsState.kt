/*
 * Usage-rights states; constants serialize by name, so renaming one changes JSON.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RightsState { OWNED, LICENSED, CLEARED, UNKNOWN, EXPIRED, REJECTED }
