package app.host.provider

import app.shared.contracts.http.ModelUsageDto

/** One event of a streamed chat: text as it arrives, then the provider's token counts. */
sealed class ModelStreamEvent {
    data class Text(val delta: String) : ModelStreamEvent()

    /**
     * Emitted only after a done line in which both token counts are integers.
     */
    data class Usage(val counts: ModelUsageDto) : ModelStreamEvent()
}
