/*
 * Exception whose message carries the prospect id, raised as an IllegalArgumentException.
 */
package app.host.acquisition

class UnknownProspect(id: String) : IllegalArgumentException("unknown prospect: $id")
