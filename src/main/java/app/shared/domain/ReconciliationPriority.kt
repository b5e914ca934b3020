/*
 * Priority of a reconciliation proposal, declared from LOW to CRITICAL.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReconciliationPriority { LOW, MEDIUM, HIGH, CRITICAL }
