/*
 * Serializable state of one Observe cycle, held in LiveObserveCycle.status.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ObserveCycleStatus { RUNNING, COMPLETED, FAILED }
