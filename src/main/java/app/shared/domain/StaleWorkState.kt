/*
 * Activity states used to flag work as dormant, stale, abandoned or orphaned.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class StaleWorkState { ACTIVE, DORMANT, STALE, ABANDONED, ORPHANED }
