package app.host.executive

/**
 * A proposed change to an executive's prompts, skills, rules or policies. It is
 * tied to an identified weakness, carries supporting evidence and a rollback
 * plan, and records the stage it has reached.
 */
data class EvolutionProposal(
    val proposalId: String,
    val executiveId: String,
    val weaknessId: String,
    val proposerId: String,
    val targetKind: EvolutionTargetKind,
    val targetId: String,
    val proposedChangeSummary: String,
    val evidenceRefs: List<String>,
    val requestsMoreAuthority: Boolean = false,
    val bypassesApprovalControls: Boolean = false,
    val rollbackPlan: String,
    val stage: EvolutionStage = EvolutionStage.CHANGE_PROPOSED
)
