/*
 * Builds CommercialProofGate values from a private table of fourteen gate definitions, each with a
 * description, prerequisite gate ids and required evidence. initialRegistry turns the whole table
 * into gates under one trace id, while definition looks up a single gate by id and throws
 * IllegalArgumentException for an unknown id. gateIds lists the ids in table order. Every gate
 * built here carries only default proof fields.
 */
package app.shared.domain

/**
 * The canonical commercial proof gates CP00-CP13. Only CP00 can be reached in a controlled
 * runtime; every later gate needs evidence from real customers, payments or outcomes.
 */
object CommercialProofDefinitions {

    /**
     * Internal table row, kept private so that callers only ever see CommercialProofGate values.
     */
    private data class Def(val gateId: String, val description: String, val prerequisites: List<String>, val requiredEvidence: List<String>)

    /**
     * Prerequisites form a graph, not a chain: CP06, CP10 depend on CP04; CP09 on CP01; CP08 on
     * both CP02 and CP05; CP13 on CP08 and CP12. Only CP00 has none. A duplicate id would be
     * shadowed by its first occurrence, because definition uses firstOrNull.
     */
    private val defs = listOf(
        Def("CP00", "Controlled commercial provisioning runtime proof (tenant isolation, governed provisioning, certificate enforcement, artifact quality gating)",
            emptyList(), listOf("runtime proof evidence bundle", "independent artifact review", "crash recovery evidence")),
        Def("CP01", "First independent design partner signed after governed, lawful outreach",
            listOf("CP00"), listOf("signed design partner agreement", "lawful contact basis for the prospect")),
        Def("CP02", "First real customer payment received and verified",
            listOf("CP01"), listOf("signed payment provider or bank evidence of settled payment")),
        Def("CP03", "Real customer tenant provisioned with authorised live finance data",
            listOf("CP02"), listOf("production tenant provisioning record", "customer data authority")),
        Def("CP04", "First CALDER deliverable delivered to a real customer",
            listOf("CP03"), listOf("released artifact delivered to the customer")),
        Def("CP05", "Customer accepted a delivered CALDER artifact",
            listOf("CP04"), listOf("customer acceptance record")),
        Def("CP06", "CALDER outperforms a generic frontier AI on real customer cases",
            listOf("CP04"), listOf("completed benchmark run on real customer cases")),
        Def("CP07", "CALDER matches an experienced human reviewer on real customer cases",
            listOf("CP06"), listOf("completed benchmark run with an experienced human comparator")),
        Def("CP08", "Customer renewed and paid a second billing period",
            listOf("CP02", "CP05"), listOf("second settled payment")),
        Def("CP09", "Second independent customer acquired through governed outreach",
            listOf("CP01"), listOf("signed agreement from a second independent customer")),
        Def("CP10", "Measured reduction of human dependency in production operation",
            listOf("CP04"), listOf("production human-dependency metrics over a full period")),
        Def("CP11", "Customer permits public reference",
            listOf("CP05"), listOf("written reference permission from the customer")),
        Def("CP12", "Attributable customer ROI observed",
            listOf("CP05"), listOf("observed and attributed customer outcome value")),
        Def("CP13", "Sustainable unit economics: customer revenue covers model and delivery cost",
            listOf("CP08", "CP12"), listOf("model economics and revenue over a full period")),
    )

    /**
     * Computed once when the object initialises, so it lists CP00 through CP13 in table order.
     */
    val gateIds: List<String> = defs.map { it.gateId }

    /** All gates, NOT_STARTED, as seeded into an empty registry. */
    fun initialRegistry(traceId: String): List<CommercialProofGate> = defs.map { it.toGate(traceId) }

    /** The canonical definition of [gateId]; unknown ids are refused. */
    fun definition(gateId: String): CommercialProofGate =
        requireNotNull(defs.firstOrNull { it.gateId == gateId }) { "unknown commercial proof gate $gateId" }.toGate("")

    /**
     * Leaves evidenceRefs, status, confidence and proof fields at their defaults, so every gate
     * built here is NOT_STARTED, with confidence 0 and no evidence.
     */
    private fun Def.toGate(traceId: String) = CommercialProofGate(
        gateId = gateId, description = description, prerequisites = prerequisites,
        requiredEvidence = requiredEvidence, traceId = traceId,
    )
}
