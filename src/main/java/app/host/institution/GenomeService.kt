package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.CompanyGenome
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Governed genome evolution: every evolution produces a new genome version and
 * an event carrying the evidence reference that motivated the change.
 */
class GenomeService(private val repo: InstitutionRepository) {

    fun initialise(genome: CompanyGenome): CompanyGenome {
        // Initialisation is allowed only once per genome id; later changes must go through evolve.
        require(repo.loadLatestGenome(genome.genomeId) == null) {
            "genome ${genome.genomeId} exists; change requires a new version via governed merge"
        }
        repo.insertGenome(genome)
        repo.insertEvent("GENOME_INITIALISED", genome.genomeId, """{"version":${genome.version}}""")
        return genome
    }

    fun current(genomeId: String): CompanyGenome? = repo.loadLatestGenome(genomeId)

    /**
     * Apply a genome diff. Refuses silent mutation: the change must be supplied
     * with evidence and must advance the version by exactly one.
     */
    fun evolve(genomeId: String, evidenceRef: String, change: (CompanyGenome) -> CompanyGenome): CompanyGenome {
        require(evidenceRef.isNotBlank()) { "genome evolution requires an evidence reference" }
        val current = repo.loadLatestGenome(genomeId) ?: throw IllegalArgumentException("unknown genome $genomeId")
        // The copy pre-bumps the version and stamps a fresh revision id and time, so a change
        // lambda that only edits content already passes the version check below.
        val next = change(current.copy(version = current.version + 1, updatedAt = Clock.System.now(), revisionId = UUID.randomUUID().toString()))
        // Rejects a lambda that resets or skips the version; nothing has been written yet, so a
        // failure leaves the store unchanged.
        require(next.version == current.version + 1) { "genome evolution increments the version" }
        repo.insertGenome(next)
        // Escape the evidence reference so it cannot break the JSON payload
        val evidence = evidenceRef.take(120).replace("\\", "\\\\").replace("\"", "\\\"")
        // The evidence is capped at 120 characters before escaping, so a 200-character reference
        // is stored truncated.
        repo.insertEvent("GENOME_EVOLVED", genomeId, """{"version":${next.version},"evidence":"$evidence"}""")
        return next
    }
}
