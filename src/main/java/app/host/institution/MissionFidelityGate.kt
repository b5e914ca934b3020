package app.host.institution

/**
 * Mission fidelity. Every Mission Cell must materially link to the
 * acquisition mission.
 *
 * Hard-denies known drift topics and requires at least one mission
 * term in the cell's hypothesis, target uncertainty or probe plan.
 */
class MissionFidelityGate {

    private val missionTerms = listOf(
        "acquire", "design partner", "design_partner", "calder", "prospect",
        "customer", "outreach", "icp", "payment", "onboard",
    )

    private val driftTopics = listOf(
        "nettstay",
        "mobile hq",
        "mobile app",
        "unrelated infrastructure",
        "generic product research",
        "academic experiment",
        "brand campaign",
        "feature building",
    )

    /** Returns a denial reason, or null when the cell is faithful. */
    fun check(
        cellHypothesis: String,
        targetUncertainty: String,
        probePlan: String,
    ): String? {
        // Matching is substring-based on the lowercased concatenation, so "prospective" matches
        // "prospect" and "icp" matches inside longer words.
        val blob = "$cellHypothesis $targetUncertainty $probePlan".lowercase()
        // Drift is checked first: a cell containing both a drift topic and a mission term is still
        // denied.
        driftTopics.firstOrNull { blob.contains(it) }?.let {
            return "cell drifts from the mission: contains '$it'"
        }
        if (missionTerms.none { blob.contains(it) }) {
            return "cell has no material link to the acquisition mission"
        }
        return null
    }
}
