/*
 * Names the two scoring versions and checks that a run report is consistent. The manifest's
 * scoring version, taken as LEGACY when absent, must map to its matching run schema. Every
 * scenario score must carry that same version. An empty findings list means no mismatch was found.
 */
package app.host.executive.benchmark

object BenchmarkScoringVersion {
    const val LEGACY = "executive-benchmark-scoring-v1"
    const val CORRECTED = "executive-benchmark-scoring-v2"
    val supported: Set<String> = setOf(LEGACY, CORRECTED)

    fun requireSupported(version: String) {
        require(version in supported) { "unsupported benchmark scoring version: $version" }
    }

    fun reportIntegrityFindings(report: BenchmarkRunReport): List<String> = buildList {
        val version = report.manifest.scoringVersion ?: LEGACY
        val expectedSchema = when (version) {
            LEGACY -> "executive-benchmark-run-v1"
            CORRECTED -> "executive-benchmark-run-v2"
            else -> null
        }
        if (expectedSchema == null) {
            add("unsupported scoring version")
        } else if (report.manifest.schemaVersion != expectedSchema) {
            add("run schema does not match scoring version")
        }
        if (report.scores.any { (it.scoringVersion ?: LEGACY) != version }) {
            add("scenario scoring version does not match its manifest")
        }
    }
}
