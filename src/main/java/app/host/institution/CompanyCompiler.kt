/*
 * Turns an objective and its context into four mission cells with fixed texts, stores them and
 * logs events. compile first runs the fidelity gate on the objective, then builds each cell
 * through cell(), which runs the gate again on that cell's hypothesis, uncertainty and probe and
 * fills in ids, capabilities and the caller's envelope. Only after all four cells are built does
 * compile write to the repository: one upsert and one CELL_COMPILED event per cell, then a single
 * COMPILATION event. A gate refusal at either level throws IllegalArgumentException before any of
 * these writes.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.CompanyGenome
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellStatus
import app.shared.domain.Prospect
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * CompanyCompiler — objective + CompanyGenome + prospects + current blockers
 * → bounded, falsifiable, evidence-gated MissionCells. Every cell carries a
 * hypothesis, an uncertainty, a probe with success/kill conditions, challenge
 * points and junior ordering, and passes the MissionFidelityGate before it is
 * accepted.
 */
class CompanyCompiler(
    private val repo: InstitutionRepository,
    private val fidelityGate: MissionFidelityGate = MissionFidelityGate(),
) {

    /**
     * Caller-supplied context for one compilation: objectiveId keys the cells and events,
     * objective is the text the gate checks, genome only feeds the COMPILATION payload, and
     * prospect domains, blockers and the authority envelope are copied into every cell.
     */
    data class CompileInput(
        val objectiveId: String,
        val objective: String,
        val genome: CompanyGenome,
        val canonicalEntries: Map<String, String>,
        val prospects: List<Prospect>,
        val currentBlockers: List<String>,
        val authorityEnvelope: AuthorityEnvelope,
    )

    /**
     * Returns the cells in build order after persisting them; hypotheses, probes and lenses are
     * literals, so only ids, grounding facts and the envelope vary with input.
     */
    fun compile(input: CompileInput): List<MissionCell> {
        // Objective-level fidelity: a refused objective yields no work.
        fidelityGate.check(input.objective, input.objective, input.objective)
            ?.let { throw IllegalArgumentException("MissionFidelityGate refused objective: $it") }

        /**
         * One timestamp taken here becomes createdAt of every cell in this compilation, so all
         * four cells share the same creation time.
         */
        val now = Clock.System.now()
        /**
         * Prospect domains joined in list order, e.g. "a.co" and "b.nz" give "a.co, b.nz"; an
         * empty prospect list joins to "" and ifBlank turns that into "(none)".
         */
        val prospectRefs = input.prospects.joinToString(", ") { it.domain }.ifBlank { "(none)" }
        val bestProspect = input.prospects.maxByOrNull { it.icpScore }?.domain ?: "(none)"

        /**
         * Cells are collected before any repository call, so if the gate refuses, say, the third
         * cell, the exception leaves nothing from this compilation written.
         */
        val cells = buildList {
            // 1 — known segment/persona hypotheses, grounded in P44B prospects
            add(cell(
                input, prospectRefs, now,
                hypothesis = "the current 4 P44B prospects contain at least one company inside the ICP band worth a lawful first approach",
                uncertainty = "whether the discovered companies match the 10-200 staff owner-led ICP (current evidence is homepage-level inference)",
                lenses = listOf("orion", "aria"),
                lead = "orion",
                challenge = listOf("rhys"),
                probe = "read each prospect's public site/about/careers pages for size and segment evidence; refresh ICP scores; record tiered evidence; customer acquisition relevance check",
                killChecks = listOf("no prospect shows ICP-band evidence", "public sources unreachable for all candidates"),
                mergeChecks = listOf("ICP score changes merge only with E2 public evidence per prospect"),
                evidencePlan = "orion-lead-evidence-first",
                order = listOf("fetch", "classify", "score", "record"),
            ))
            // 2 — authorised outreach channel identity
            add(cell(
                input, prospectRefs, now,
                hypothesis = "an authorised outreach channel identity can be established without new spend, unblocking the acquisition send path",
                uncertainty = "whether any existing authorised Colter business outreach identity exists on this runtime",
                lenses = listOf("rhys", "axiom"),
                lead = "rhys",
                challenge = listOf("colter"),
                probe = "inspect environment/repository for an existing authorised outbound business identity (email/mailbox/LinkedIn); if none, produce the minimal operator-authority action; customer outreach remains blocked until then",
                killChecks = listOf("probe would require unauthorised spend", "probe requires accepting provider terms without operator"),
                mergeChecks = listOf("channel availability merges only with E1 internal verification of an authorised identity"),
                evidencePlan = "rhys-lead-with-axiom-technical-check",
                order = listOf("inspect", "classify", "report-or-unblock"),
            ))
            // 3 — verified utility work on the legal gate (primary source only)
            add(cell(
                input, prospectRefs, now,
                hypothesis = "NZ commercial electronic outreach can be made lawful for a narrow first send once UEMA operative requirements are verified section-level",
                uncertainty = "the exact operative UEMA 2007 requirements (consent basis, sender identification, unsubscribe) applicable to a first NZ commercial email",
                lenses = listOf("orion", "rhys"),
                lead = "orion",
                challenge = listOf("calder"),
                probe = "fetch the current UEMA 2007 operative sections from legislation.govt.nz and record section-level requirements; customer outreach stays blocked until verified",
                killChecks = listOf("primary source unreachable again", "requirements cannot be verified at section level"),
                mergeChecks = listOf("legal requirement facts merge at E2 from the primary source only"),
                evidencePlan = "primary-source-only",
                order = listOf("fetch", "extract", "record", "gate"),
            ))
            // 4 — adversarial/counter-evidence: falsify the P44B strategy
            add(cell(
                input, prospectRefs, now,
                hypothesis = "the current P44B ICP/offer/channel strategy is wrong for the first design partner: the strongest first customer is a known-operator-adjacent business via operator-mediated introduction, not cold outreach to discovered companies",
                uncertainty = "whether cold-outreach-first is the wrong acquisition mechanism for design partner #1 (falsify the prevailing plan)",
                lenses = listOf("orion", "calder"),
                lead = "calder",
                challenge = listOf("rhys", "aria"),
                probe = "challenge the ICP, offer and acquisition mechanism against P44B evidence (zero responses possible while channel-blocked); evaluate cost-per-evidence of cold vs operator-mediated acquisition; customer-facing claims unchanged",
                killChecks = listOf("no falsification evidence available from current state", "challenge reduces to opinion without evidence"),
                mergeChecks = listOf("strategy changes merge only with comparative evidence; model opinion never merges"),
                evidencePlan = "adversarial-challenge",
                order = listOf("state-assumption", "seek-counter-evidence", "report"),
            ))
        }

        /**
         * Each cell is upserted before its CELL_COMPILED event, which is keyed by the cell id and
         * carries the objective id and lead lens, e.g. {"objective":"obj-1","lead":"orion"}.
         */
        cells.forEach { c ->
            repo.upsertCell(c)
            repo.insertEvent(
                "CELL_COMPILED", c.missionCellId,
                """{"objective":"${input.objectiveId}","lead":"${c.leadLens}"}""",
            )
        }
        /**
         * Written once, after all cell events; with four cells and genome "g7" at version 3 the
         * payload reads {"cells":4,"genome":"g7@3"}.
         */
        repo.insertEvent(
            "COMPILATION", input.objectiveId,
            """{"cells":${cells.size},"genome":"${input.genome.genomeId}@${input.genome.version}"}""",
        )
        return cells
    }

    /**
     * Maps a lens name to the capabilities it contributes; an unrecognised name returns an empty
     * list and so adds nothing to a cell's requiredCapabilities.
     */
    private fun lensCapabilities(lens: String): List<String> = when (lens) {
        "calder" -> listOf("economics-analysis", "pricing-hypothesis", "cost-accounting")
        "colter" -> listOf("priority-resolution", "escalation")
        "aria" -> listOf("icp-scoring", "experiment-design", "segmentation")
        "rhys" -> listOf("qualification", "pipeline-management", "outreach-governance")
        "axiom" -> listOf("technical-readiness", "infrastructure-gates", "tooling")
        "orion" -> listOf("public-research", "evidence-validation", "source-lineage")
        else -> emptyList()
    }

    /**
     * Builds one cell at generation 0 with status COMPILED; the tools, success criteria and
     * falsification criteria it sets are the same for every cell.
     */
    private fun cell(
        input: CompileInput, prospectRefs: String, now: Instant,
        hypothesis: String, uncertainty: String,
        lenses: List<String>, lead: String, challenge: List<String>,
        probe: String, killChecks: List<String>, mergeChecks: List<String>,
        evidencePlan: String, order: List<String>,
    ): MissionCell {
        // Runs before any id is generated, so a refused hypothesis, uncertainty or probe throws
        // and no cell object is made.
        fidelityGate.check(hypothesis, uncertainty, probe)
            ?.let { throw IllegalArgumentException("MissionFidelityGate refused cell: $it") }
        // Each call draws three fresh UUIDs: the cell id, the revision id, and a branch id built
        // from the first 8 characters of another, e.g. "branch-1f3a9c2e". Capabilities are the
        // lenses' lists concatenated with duplicates dropped, so "orion" plus "aria" gives six.
        // challengeLenses is the lens list minus the lead ("orion", "aria" led by "orion" gives
        // ["aria"]), separate from challengePoints, which come from the challenge argument.
        // Blockers have no "(none)" fallback, so an empty list leaves "blockers=" with nothing
        // after it.
        return MissionCell(
            missionCellId = UUID.randomUUID().toString(),
            objectiveId = input.objectiveId,
            branchId = "branch-" + UUID.randomUUID().toString().take(8),
            generation = 0,
            hypothesis = hypothesis,
            groundingFacts = "compiled from live state: prospects=[$prospectRefs], blockers=${input.currentBlockers.joinToString(", ")}",
            uncertainty = uncertainty,
            requiredLenses = lenses,
            requiredCapabilities = lenses.flatMap { lens -> lensCapabilities(lens) }.distinct(),
            requiredEvidence = emptyList(),
            allowedTools = listOf(
                "public-web-read", "artifact-studio", "prospect-registry", "finance-import"
            ),
            evidenceSpec = evidencePlan,
            envelope = input.authorityEnvelope,
            probePlan = probe,
            successCriteria = listOf("target uncertainty measurably reduced with tiered evidence"),
            falsificationCriteria = listOf("probe produces no material information"),
            killConditions = killChecks,
            mergeCriteria = mergeChecks,
            leadLens = lead,
            challengeLenses = lenses.filter { it != lead },
            challengePoints = challenge,
            juniorPlan = order,
            status = MissionCellStatus.COMPILED,
            createdAt = now,
            revisionId = UUID.randomUUID().toString(),
        )
    }
}
