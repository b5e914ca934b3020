/*
 * IllegalArgumentException subtype carrying only a caller-supplied message;
 * IllegalArgumentException handlers also catch it.
 */
package app.host.executive

class UnknownExecutiveException(message: String) : IllegalArgumentException(message)
