/*
 * Holds a CI state string, its run ids and a summary.
 */
package app.host.delivery

data class DeliveryCiObservation(val state: String, val runIds: List<String>, val summary: String)
