package app.host.persistence

import app.shared.contracts.http.ExecutiveChatJoinDto
import kotlinx.serialization.json.Json

/** The executive admitted into a conversation, at most one per conversation, kept as JSON. */
class ExecutiveChatJoinRepository(private val db: Database) {
    /**
     * Stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun get(conversationId: String): ExecutiveChatJoinDto? = db.withConnection { c ->
        c.prepareStatement("SELECT join_json FROM executive_chat_join WHERE conversation_id = ?").use { ps ->
            ps.setString(1, conversationId)
            // No row gives null. A row holding malformed JSON throws instead.
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(ExecutiveChatJoinDto.serializer(), rs.getString(1)) else null }
        }
    }
}
