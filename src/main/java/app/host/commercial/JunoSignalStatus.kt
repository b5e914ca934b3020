/*
 * Signal status values, declared in the order OPEN, ACKNOWLEDGED, RESOLVED.
 */
package app.host.commercial

enum class JunoSignalStatus { OPEN, ACKNOWLEDGED, RESOLVED }
