package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A chat message that may carry a dataset reference, the views to draw and the query to run. */
@Serializable
data class RichDataMessageDto(
    val messageId: String,
    val conversationId: String,
    val text: String,
    val dataset: RichDataReferenceDto? = null,
    val views: List<RichDataViewDto> = emptyList(),
    val query: RichDataQueryDto = RichDataQueryDto(),
)
