/*
 * Three ordered severity levels for ops events, lowest to highest.
 */
package app.host.ops

enum class OpsSeverity { INFO, WARNING, CRITICAL }
