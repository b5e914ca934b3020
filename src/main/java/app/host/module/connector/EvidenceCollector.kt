/*
 * Contract through which a connector run records entity references and text summaries.
 */
package app.host.module.connector

interface EvidenceCollector {
    fun recordProviderEntityRef(ref: String)
    fun recordSummary(summary: String)
}
