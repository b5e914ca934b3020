/*
 * Forwards model stream events downstream while appending each text delta to the buffer it shares
 * with the wrapping function. On a usage event it first emits the attribution footer as a new text
 * event. It does so only when some text has arrived, no source attribution is found in that text,
 * and the shared flag is still unset.
 */
package app.host.attachment

import app.host.provider.ModelStreamEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class LocalTextAttachmentGroundingServiceWrapModelStreamCollector(
  private val accumulated: StringBuilder,
  private val downstream: FlowCollector<in ModelStreamEvent>,
  private val emittedFooter: Ref.BooleanRef,
  private val service: LocalTextAttachmentGroundingService,
  private val grounding: LocalTextAttachmentGroundingService.GroundingResult,
) : FlowCollector<ModelStreamEvent> {
  override suspend fun emit(value: ModelStreamEvent) {
    when (value) {
      is ModelStreamEvent.Text -> {
        accumulated.append(value.delta)
        downstream.emit(value)
      }
      is ModelStreamEvent.Usage -> {
        // The footer goes out before the usage event, at most once.
        if (!emittedFooter.element && accumulated.isNotEmpty() &&
            !service.hasSourceAttribution(accumulated)) {
          emittedFooter.element = true
          downstream.emit(
              ModelStreamEvent.Text("\n\n${grounding.attributionFooter}")
          )
        }
        // The usage event is always forwarded, after any footer.
        downstream.emit(value)
      }
    }
  }
}
