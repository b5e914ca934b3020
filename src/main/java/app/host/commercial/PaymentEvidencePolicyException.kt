/*
 * Unchecked IllegalStateException subtype that carries only a message and adds no fields of its
 * own.
 */
package app.host.commercial

class PaymentEvidencePolicyException(message: String) : IllegalStateException(message)
