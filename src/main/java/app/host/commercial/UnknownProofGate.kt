/*
 * An argument exception whose message ends with the given gate id after "unknown commercial proof
 * gate:".
 */
package app.host.commercial

class UnknownProofGate(gateId: String) : IllegalArgumentException("unknown commercial proof gate: $gateId")
