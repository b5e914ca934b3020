/*
 * Readiness of a financial calculation, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialCalculationReadiness { COMPLETE, PARTIAL, UNAVAILABLE }
