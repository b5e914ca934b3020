package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A rich-data query answer; brief is the financial brief behind it, when one was published. */
@Serializable
data class FinancialDevelopmentQueryResponse<T>(
    val schemaVersion: String,
    val purpose: String,
    val message: RichDataMessageDto,
    val result: RichDataResultDto,
    val brief: T? = null,
    val savedState: RichDataSavedStateDto? = null,
)
