/*
 * Settings view pairing the operator with the company contexts listed for them, the active company
 * context and the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSettingsDto(
    val operator: HqOperatorDto,
    val companies: List<HqCompanyContextDto>,
    val activeCompany: HqCompanyContextDto,
    val generatedAt: Instant,
)
