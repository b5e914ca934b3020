package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Runs one catalogue method; evidenceByInput binds each method input name to an evidence id. */
@Serializable
data class ExecutiveFinancialMethodRequestDto(
    val id: String,
    val method: ExecutiveFinancialMethod,
    val evidenceByInput: Map<String, String>,
    val scale: Int = 2,
)
