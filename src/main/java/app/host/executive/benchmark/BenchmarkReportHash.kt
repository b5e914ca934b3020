package app.host.executive.benchmark

import kotlinx.serialization.json.Json

object BenchmarkReportHash {
    // The report is hashed with its own checksum field blanked out.
    fun of(report: BenchmarkRunReport): String =
        BenchmarkCorpusLoader.sha256Hex(
            json.encodeToString(BenchmarkRunReport.serializer(), report.copy(reportSha256 = "")).toByteArray(Charsets.UTF_8)
        )

    /**
     * Defaults are encoded so every field enters the hash, keeping the checksum stable whether or
     * not a value equals its default.
     */
    private val json = Json { encodeDefaults = true }
}
