/*
 * Engineering risk classes, from LOW up to irreversible production change.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class EngineeringRiskClass { LOW, NORMAL, REPOSITORY_SCALE, DEEP, SECURITY_CRITICAL, IRREVERSIBLE_PRODUCTION }
