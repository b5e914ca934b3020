/*
 * Collects model stream events. Every event first calls store.controls(), text deltas are appended
 * to a shared builder capped at 1,000,000 characters, and usage events overwrite the shared usage
 * ref.
 */
package app.host.delivery

import app.host.provider.ModelStreamEvent
import app.shared.contracts.http.ModelUsageDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ProposeStreamCollector(
    private val worker: DeliveryWorkerRuntime,
    private val text: StringBuilder,
    private val usage: Ref.ObjectRef<ModelUsageDto?>,
) : FlowCollector<ModelStreamEvent> {
    override suspend fun emit(value: ModelStreamEvent) {
        worker.store.controls()
        when (value) {
            is ModelStreamEvent.Text -> {
                // The cap is checked before appending, so the builder never passes it: with
                // 999,990 characters held, a 20-character delta throws and the builder stays at
                // 999,990.
                if (text.length + value.delta.length > 1_000_000) {
                    throw IllegalArgumentException("Model response exceeded the bounded proposal size")
                }
                text.append(value.delta)
            }
            is ModelStreamEvent.Usage -> usage.element = value.counts
        }
    }
}
