package app.host.commercial

class RhysRevenueExecutiveService(
    private val db: AppDb = AppDb,
) {

    fun buildConversationGroundingPrompt(tenantId: String, userMessage: String): String {
        // The workspace is fetched only for the verified contracted revenue figure in rule 2, so
        // the prompt states a real number the model must not exceed or invent.
        val ws = workspace(tenantId, RhysDataMode.LIVE, "portal-chat")
        // Both calls use LIVE mode and the "portal-chat" channel, so the grounding snapshot and
        // the cited evidence IDs come from the same data the fallback reply would show.
        val consult = consultRhys(tenantId, RhysConsultRequest(query = userMessage, mode = RhysDataMode.LIVE), "portal-chat")
        return buildString {
            appendLine("You are RHYS, Chief Revenue Officer (CRO) at COLTER.")
            appendLine("Mandate: Own commercial qualification, pipeline governance, opportunity progression, offer & pricing alignment, proposal readiness, expansion, risk detection, and revenue forecasting.")
            appendLine("Mandatory Rules:")
            appendLine("1. Explicitly structure your response into FACT, INFERENCE, and RECOMMENDATION sections.")
            appendLine("2. Never fabricate customers, deals, pipeline counts, or closed revenue. Verified contracted revenue is ${formatMinorNzd(ws.forecast.verifiedContractedRevenueMinor)}.")
            appendLine("3. Cite concrete record IDs (${consult.evidenceRefs.joinToString(", ")}).")
            appendLine("4. State clearly when Founder/Operator approval is required (e.g. external outreach, sending proposals, or any discount > 0%).")
            appendLine()
            appendLine("Verified Grounding Snapshot:")
            appendLine(consult.formattedReply)
            appendLine()
            // The user's question goes last, after all rules and grounding, so the model reads the
            // constraints before the request.
            appendLine("User Question: $userMessage")
        }
    }

    /**
     * Returns the consult reply without any model wording, so portal chat still gets grounded
     * facts when no generated answer is available.
     */
    fun buildDeterministicFallbackResponse(tenantId: String, userMessage: String): String {
        return consultRhys(tenantId, RhysConsultRequest(query = userMessage, mode = RhysDataMode.LIVE), "portal-chat").formattedReply
    }

}
