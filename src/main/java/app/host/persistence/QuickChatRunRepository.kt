/*
 * Looks up one quick-chat run by id and decodes its stored run_json into QuickChatRunDto. Unknown
 * JSON keys are ignored, so stored runs with extra fields still decode. An unknown id gives null.
 */
package app.host.persistence

import app.shared.contracts.http.QuickChatRunDto
import kotlinx.serialization.json.Json

/** Quick-chat response runs, one row per run with the run as JSON. */
class QuickChatRunRepository(private val db: Database) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun byId(runId: String): QuickChatRunDto? = db.withConnection { c ->
        c.prepareStatement("SELECT run_json FROM quick_chat_run WHERE id = ?").use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(QuickChatRunDto.serializer(), rs.getString(1)) else null }
        }
    }
}
