/*
 * Pairs a prior-evidence reference with its text content; neither field is nullable.
 */
package app.host.delivery

data class DeliveryPreparedPriorEvidence(
  val reference: DeliveryPriorEvidenceReference,
  val content: String,
)
