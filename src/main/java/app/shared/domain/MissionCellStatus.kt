/*
 * Serializable set of six mission cell states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MissionCellStatus { PLANNED, COMPILED, PROBING, OBSERVED, COMPLETED, KILLED }
