package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A named evaluation case of a skill version: the input given and the result expected. */
@Serializable
data class EvaluationScenarioDto(
    val name: String,
    val input: String,
    val expectedResult: String = "",
)
