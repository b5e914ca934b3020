/*
 * Two data modes, LIVE and SANDBOX; handoff requests default to LIVE.
 */
package app.host.commercial

enum class JunoDataMode { LIVE, SANDBOX }
