/*
 * Final release outcome: released, or release denied.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReleaseDecision { RELEASED, RELEASE_DENIED }
