/*
 * Signal severity levels, with ordinals running from CRITICAL first to LOW last.
 */
package app.host.commercial

enum class JunoSignalSeverity { CRITICAL, HIGH, MEDIUM, LOW }
