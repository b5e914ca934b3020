/*
 * IllegalArgumentException subtype carrying only a caller-supplied message;
 * IllegalArgumentException handlers also catch it.
 */
package app.host.executive

class UnshareableKnowledgeException(message: String) : IllegalArgumentException(message)
