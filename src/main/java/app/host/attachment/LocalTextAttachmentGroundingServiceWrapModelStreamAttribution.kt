/*
 * Wraps an upstream model stream so that the reply carries the grounding attribution footer when
 * its text never cites its source. Text deltas flow through a collector that accumulates them and
 * may emit the footer just before a usage event.
 */
package app.host.attachment

import app.host.provider.ModelStreamEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalTextAttachmentGroundingServiceWrapModelStreamAttribution(
  private val upstream: Flow<ModelStreamEvent>,
  private val service: LocalTextAttachmentGroundingService,
  private val grounding: LocalTextAttachmentGroundingService.GroundingResult,
) : suspend (FlowCollector<in ModelStreamEvent>) -> Unit {
  override suspend fun invoke(downstream: FlowCollector<in ModelStreamEvent>) {
    val accumulated = StringBuilder()
    // Shared with the collector, which sets it once it emits the footer, so this end-of-stream
    // fallback is then skipped.
    val emittedFooter = Ref.BooleanRef()
    upstream.collect(
        LocalTextAttachmentGroundingServiceWrapModelStreamCollector(
            accumulated, downstream, emittedFooter, service, grounding
        )
    )
    // Stream ended without the footer having been emitted on a usage event.
    if (!emittedFooter.element && accumulated.isNotEmpty() &&
        !service.hasSourceAttribution(accumulated)) {
      downstream.emit(
          ModelStreamEvent.Text("\n\n${grounding.attributionFooter}")
      )
    }
  }
}
