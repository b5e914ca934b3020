/*
 * Keeps the holdout usage ledger as a JSON-lines file, where append encodes each entry as one line
 * and adds it to the end, creating the file if it is absent, and entries decodes every non-blank
 * line back in file order.
 */
package app.host.executive.benchmark

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

class FileHoldoutUsageLedger(
    private val path: Path,
) : HoldoutUsageLedger {
    private val json = Json

    override fun entries(): List<HoldoutUsageEntry> {
        // A missing file means nothing has been recorded yet, so the ledger reads as empty.
        if (!Files.exists(path)) {
            return emptyList()
        }
        return Files.readAllLines(path)
            .filter { it.isNotBlank() }
            .map { json.decodeFromString(HoldoutUsageEntry.serializer(), it) }
    }

    override fun append(entry: HoldoutUsageEntry) {
        val line = json.encodeToString(HoldoutUsageEntry.serializer(), entry) + "\n"
        Files.write(
            path,
            line.toByteArray(Charsets.UTF_8),
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
    }
}
