/*
 * Serializable enum: permanent internal, temporary, or customer executive instance.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveClassification { PERMANENT_INTERNAL_EXECUTIVE, TEMPORARY_EXECUTIVE, CUSTOMER_EXECUTIVE_INSTANCE }
