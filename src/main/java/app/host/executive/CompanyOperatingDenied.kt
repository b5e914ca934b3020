/*
 * Signals a denied company operation as an IllegalStateException carrying a message.
 */
package app.host.executive

class CompanyOperatingDenied(message: String) : IllegalStateException(message)
