/*
 * Exception reporting a mission cell id that could not be resolved.
 */
package app.host.institution

class UnknownCell(id: String) : IllegalArgumentException("unknown mission cell: $id")
