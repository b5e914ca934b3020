/*
 * States stored by name; RESOLVED and CLOSED count as no longer open.
 */
package app.host.ops

enum class IncidentState { OPEN, CONTAINED, RECOVERING, RESOLVED, CLOSED }
