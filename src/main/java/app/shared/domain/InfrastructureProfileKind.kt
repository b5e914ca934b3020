/*
 * Serializable names of the three infrastructure ladder steps.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class InfrastructureProfileKind { BOOTSTRAP, COMMERCIAL, SCALE }
