package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [value] is unused by IS_KNOWN and IS_UNKNOWN. */
@Serializable
data class RichDataFilterDto(
    val columnId: String,
    val operator: RichDataFilterOperator,
    val value: String? = null,
)
