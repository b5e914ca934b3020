/*
 * Defines one collection cycle: collect returns the bundle for a correlation id.
 */
package app.host.observe

interface NettstayObserveSource {
    suspend fun collect(correlationId: String): NettstaySourceBundle
}
