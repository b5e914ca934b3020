/*
 * Carries what a probe executor returns: evidence references and a summary.
 */
package app.host.institution

data class ProbeResult(val evidenceRefs: List<String>, val summary: String)
