/*
 * Holds an executive's charter: purpose, mission, authority scope, objectives,
 * non-responsibilities, accountability and an integer version.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveCharterDto(
    val purpose: String,
    val mission: String,
    val authorityScope: String,
    val objectives: List<HqCharterObjectiveDto>,
    val nonResponsibilities: List<String>,
    val accountableTo: String,
    val version: Int,
)
