/*
 * Defines a single-method interface that resolves company context evidence for a run, with an
 * optional refresh.
 */
package app.host.executive

fun interface ExecutiveProofContextProvider {
    fun resolve(refresh: Boolean, runId: String): CompanyContextEvidence
}
