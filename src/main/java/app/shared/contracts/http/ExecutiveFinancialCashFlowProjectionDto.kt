/*
 * Cash-flow projection of a source dataset over months, with its limitations, message and result;
 * dataset and savedState may be null but, lacking defaults, must appear.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveFinancialCashFlowProjectionDto(
    val method: String,
    val sourceDatasetId: String,
    val dataset: RichDataReferenceDto?,
    val months: Int,
    val projectable: Boolean,
    val missingInputs: List<String>,
    val explanation: String,
    val limitations: List<String>,
    val message: RichDataMessageDto,
    val result: RichDataResultDto,
    val savedState: RichDataSavedStateDto?,
)
