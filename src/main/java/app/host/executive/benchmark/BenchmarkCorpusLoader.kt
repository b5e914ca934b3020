package app.host.executive.benchmark

import java.security.MessageDigest

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Parses a benchmark corpus from raw json text (ignoring unknown keys) and runs
 * it through [BenchmarkCorpusValidator]. Returns a [LoadedBenchmarkCorpus]
 * carrying a SHA-256 over the exact UTF-8 bytes. Throws
 * [IllegalArgumentException] when the text cannot be decoded.
 */
object BenchmarkCorpusLoader {

    /**
     * Unknown keys are skipped, so corpora carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(
        raw: String,
        minimumScenarios: Int = 50,
        minimumPerCategory: Int = 5,
    ): LoadedBenchmarkCorpus {
        val dto = try {
            json.decodeFromString(BenchmarkCorpusDto.serializer(), raw)
        } catch (e: SerializationException) {
            // Error text is capped at 200 characters so a large corpus cannot flood the exception
            // message.
            throw IllegalArgumentException("benchmark corpus is not decodable: ${e.message?.take(200)}")
        }
        val corpus = dto
        // The digest covers the raw text exactly as given, so reformatting or reordering keys
        // yields a different hash even when the decoded corpus is identical.
        val digest = sha256Hex(raw.toByteArray(Charsets.UTF_8))
        val summary = BenchmarkCorpusValidator.validate(
            corpus, raw, minimumScenarios, minimumPerCategory,
        )
        return LoadedBenchmarkCorpus(corpus, digest, summary)
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
