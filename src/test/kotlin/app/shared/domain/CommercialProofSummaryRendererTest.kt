package app.shared.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.datetime.Clock

class CommercialProofSummaryRendererTest {
    private val now = Clock.System.now()

    /**
     * Every gate is handed over as PROVEN with an authority and a time; the renderer decides what
     * actually counts.
     */
    private fun proven(gateId: String, vararg evidence: String, prerequisites: List<String> = emptyList()) = CommercialProofGate(
        gateId, gateId, prerequisites, evidenceRefs = evidence.toList(), status = CommercialProofStatus.PROVEN,
        verificationAuthority = "auditor", provenAt = now, traceId = "tr",
    )

    @Test
    fun `a gate is proven only on external evidence with an authority and proven prerequisites`() {
        val summary = CommercialProofSummaryRenderer.build(listOf(
            proven("CP00", "evidence:bundle-1"),
            proven("CP01", "contract:dp-1", "evidence:fixture-2"),
            proven("CP02", "bank:stmt-1").copy(verificationAuthority = " "),
            proven("CP09", "contract:c-2"),
            proven("CP04", "customer:delivery-1").copy(status = CommercialProofStatus.REVOKED, revocationReason = "refunded"),
            proven("CPX", "evidence:x", prerequisites = listOf("CPX")),
        ), "tr", now)
        val status = summary.gates.associate { it.gateId to it.status }

        assertEquals(CommercialProofSummaryStatus.PROVEN, status["CP00"])
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, status["CP01"], "test evidence is not proof")
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, status["CP02"], "no verification authority")
        // CP09 lists no prerequisites here, so its dependence on CP01 comes from the renderer
        // itself.
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, status["CP09"], "its prerequisite CP01 is not proven")
        assertEquals(CommercialProofSummaryStatus.REVOKED, status["CP04"])
        assertEquals(CommercialProofSummaryStatus.NOT_PROVEN, status["CPX"], "a gate cannot be its own prerequisite")
        // CP13 is never supplied, yet it appears in the summary as MISSING.
        assertEquals(CommercialProofSummaryStatus.MISSING, status["CP13"])
        // Only CP00 is proven. Every other gate, including the revoked and missing ones, counts as
        // not proven: 1 against size minus 1.
        assertEquals(1 to summary.gates.size - 1, summary.provenCount to summary.notProvenCount)
        assertFalse(summary.allDefinedGatesPresent)
    }
}
