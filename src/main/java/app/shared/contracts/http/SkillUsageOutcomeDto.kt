/*
 * Outcome of one skill use: SUCCESS, PARTIAL, FAILURE or CANCELLED.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class SkillUsageOutcomeDto { SUCCESS, PARTIAL, FAILURE, CANCELLED }
