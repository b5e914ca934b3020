/*
 * An argument exception whose message reads "unknown", then the kind, a colon and the id.
 */
package app.host.commercial

class UnknownCommercialRecord(kind: String, id: String) : IllegalArgumentException("unknown $kind: $id")
