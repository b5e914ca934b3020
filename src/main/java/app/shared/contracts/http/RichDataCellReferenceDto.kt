package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Exactly one of [evidenceId] and [calculationId] is set. */
@Serializable
data class RichDataCellReferenceDto(
    val evidenceId: String? = null,
    val calculationId: String? = null,
)
