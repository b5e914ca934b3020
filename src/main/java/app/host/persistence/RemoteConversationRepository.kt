package app.host.persistence

import kotlinx.datetime.Clock

/**
 * Binds conversations created for a remote customer to that customer's scope, with the
 * fingerprint of the creating request. A conversation without a binding is a desktop one.
 */
class RemoteConversationRepository(private val db: Database) {

    /** Binds once: a conversation that already has a scope keeps it. */
    fun bind(conversationId: String, scope: RemoteConversationScope, fingerprint: String): Int = db.transaction { c ->
        if (scope(conversationId) != null) return@transaction 0
        // The existing-scope check and this insert share a transaction. conversation_id is also
        // the primary key, so a second binding for the same conversation cannot be stored.
        c.prepareStatement(
            "INSERT INTO remote_conversation_scope(conversation_id, account_id, tenant_id, host_id, workspace_id, creation_fingerprint, created_at) " +
                "VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, conversationId); ps.setString(2, scope.accountId); ps.setString(3, scope.tenantId)
            ps.setString(4, scope.hostId); ps.setString(5, scope.workspaceId); ps.setString(6, fingerprint)
            ps.setString(7, Clock.System.now().toString())
            // Returns 1 for a new binding; the early return gives 0 when one already exists.
            ps.executeUpdate()
        }
    }

    /**
     * Null means the conversation has no binding, which the class treats as a desktop
     * conversation.
     */
    fun scope(conversationId: String): RemoteConversationScope? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT account_id, tenant_id, host_id, workspace_id FROM remote_conversation_scope WHERE conversation_id = ?",
        ).use { ps ->
            ps.setString(1, conversationId)
            // Columns are read in [RemoteConversationScope] constructor order: account, tenant,
            // host, workspace.
            ps.executeQuery().use { rs ->
                if (rs.next()) RemoteConversationScope(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)) else null
            }
        }
    }

    /** True only when the conversation is bound to exactly this scope. */
    fun permits(conversationId: String, scope: RemoteConversationScope): Boolean = scope(conversationId) == scope

    fun creationMatches(conversationId: String, fingerprint: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT creation_fingerprint FROM remote_conversation_scope WHERE conversation_id = ?").use { ps ->
            ps.setString(1, conversationId)
            // False for an unbound conversation as well as for a different fingerprint.
            ps.executeQuery().use { rs -> rs.next() && rs.getString(1) == fingerprint }
        }
    }
}
