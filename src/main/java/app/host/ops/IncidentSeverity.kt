/*
 * Severity stored by name; only CRITICAL triggers notification and blocks AI resolution.
 */
package app.host.ops

enum class IncidentSeverity { CRITICAL, HIGH, MEDIUM, LOW }
