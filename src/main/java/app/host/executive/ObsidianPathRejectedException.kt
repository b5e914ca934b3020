/*
 * Defines the exception raised when a vault path is refused.
 */
package app.host.executive

/**
 * Callers catching SecurityException also catch it.
 */
class ObsidianPathRejectedException(message: String) : SecurityException(message)
