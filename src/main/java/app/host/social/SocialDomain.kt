/*
 * Returns the same fixed ISO-8601 UTC timestamp string on every call, visible only within this
 * module.
 */
package app.host.social

internal fun updatedAtDefault(): String = "2026-10-27T00:00:00Z"
