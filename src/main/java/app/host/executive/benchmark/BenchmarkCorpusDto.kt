package app.host.executive.benchmark

import kotlinx.serialization.Serializable

// Raw corpus wire format (decode shape)

@Serializable
data class BenchmarkCorpusDto(
    val schemaVersion: String,
    val split: String,
    val executiveId: String,
    val authorship: BenchmarkAuthorshipDto,
    val scenarios: List<BenchmarkScenarioDto>,
)
