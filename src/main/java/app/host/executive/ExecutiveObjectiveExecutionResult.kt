/*
 * Holds one objective's work-item outputs, its lead executive and an optional collaboration
 * assurance record.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveCollaborationAssuranceDto

data class ExecutiveObjectiveExecutionResult(
    val objectiveId: String,
    val leadExecutiveId: String,
    val outputs: List<ExecutiveWorkItemOutput>,
    val collaboration: ExecutiveCollaborationAssuranceDto? = null,
) {
    /**
     * Takes the last entry in outputs, so list order matters; an empty list throws
     * NoSuchElementException.
     */
    val finalOutput: ExecutiveWorkItemOutput
        get() = outputs.last()
}
