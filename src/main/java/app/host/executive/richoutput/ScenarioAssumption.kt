package app.host.executive.richoutput

/**
 * A named assumption a scenario introduces: the input it concerns, the value
 * assumed, and the rationale for it.
 */
data class ScenarioAssumption(
    val inputName: String,
    val value: String,
    val rationale: String,
)
