/*
 * Serializable readiness verdict stored in OrionReadinessAssessment.readinessState.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OrionReadinessState { READY_TO_IMPLEMENT, READY_WITH_CONDITIONS, RECONCILIATION_REQUIRED, BLOCKED }
