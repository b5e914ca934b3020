/*
 * Unchecked exception: an IllegalStateException subclass that carries only a message string.
 */
package app.host.commercial

class ProofGateException(message: String) : IllegalStateException(message)
