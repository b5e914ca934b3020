/*
 * Serializable enum of five actions: create, revise, merge, supersede, retire.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EvolutionAction { CREATE, REVISE, MERGE, SUPERSEDE, RETIRE }
