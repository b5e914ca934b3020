/*
 * Fills a local development database with a workspace, a user, four agent definitions and one
 * group conversation. The workspace and user go through the repository's ensure calls, and the
 * agents are inserted with raw SQL. The conversation comes last because its members refer to agent
 * ids seeded just before it. Reruns add no duplicates: agent rows use INSERT OR IGNORE, and the
 * conversation is skipped once its idempotency key exists.
 */
package app.host.seed

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.PresenceDto
import app.shared.domain.MemberKind
import kotlinx.datetime.Clock

/** Dev-only seed so the UI has something to render: 4 agents + a group with a few messages. */
object DevSeeder {
    fun seed(db: Database, repository: ConversationRepository, userId: String) {
        // The workspace root is the JVM's working directory, so it depends on where the process
        // was started.
        repository.ensureWorkspace("ws-local", "Local Workspace", System.getProperty("user.dir"))
        repository.ensureUser(userId, "Sam")
        seedAgent(db, "agent-atlas", "Atlas", "Coordinator", "Plans and coordinates multi-agent work.", "#2563eb", true, PresenceDto.ONLINE, "model-local", "local-dev")
        seedAgent(db, "agent-sentry", "Sentry", "Reviewer", "Reviews changes and guards quality.", "#0d9488", true, PresenceDto.BUSY, "model-local", "local-dev")
        seedAgent(db, "agent-nova", "Nova", "Researcher", "Explores options and reports trade-offs.", "#9333ea", false, PresenceDto.ONLINE, "model-cloud", "cloud-dev")
        seedAgent(db, "agent-local-coder", "Local Coder", "Implementer", "Writes and edits code locally.", "#ea580c", true, PresenceDto.OFFLINE, "model-local", "local-dev")
        seedConversation(repository, userId)
    }

    private fun seedConversation(repo: ConversationRepository, userId: String) {
        val idemKey = "dev-seed-conversation-v1"
        // The idempotency key guards the whole conversation, so its three messages are written at
        // most once rather than appended again on each start.
        if (repo.hasIdempotencyKey(idemKey)) return
        // Local Coder is seeded as an agent but is not made a member of this conversation.
        val cid = repo.createConversation(idemKey, ConversationType.GROUP, "Release planning", listOf("agent-atlas", "agent-nova", "agent-sentry"), userId)
        // Each message takes the conversation's next sequence number just before it is appended,
        // so the calls below are stored in order m1, m2, m3. A USER author produces a HUMAN
        // message and any other kind produces an AGENT one.
        fun send(id: String, author: String, kind: MemberKind, name: String, body: String, color: String? = null) {
            val seq = repo.nextSeq(cid)
            repo.appendMessage(MessageDto("dev-seed-$id", cid, author, kind, name, color, if (kind == MemberKind.USER) MessageKind.HUMAN else MessageKind.AGENT, body, createdAt = Clock.System.now()), seq, joined = true)
        }
        send("m1", userId, MemberKind.USER, "Sam", "Let's plan the release checklist for the mobile remote work.")
        send("m2", "agent-atlas", MemberKind.AGENT, "Atlas", "I'll coordinate. Proposed order: regression gate, evidence index, then the completion commit.", "#2563eb")
        send("m3", "agent-nova", MemberKind.AGENT, "Nova", "I'll verify the docs and flag anything stale before the gate.", "#9333ea")
    }

    private fun seedAgent(db: Database, id: String, name: String, role: String, persona: String, color: String, isLocal: Boolean, presence: PresenceDto, modelId: String, runtime: String) {
        db.withConnection { c ->
            val now = Clock.System.now().toString()
            // INSERT OR IGNORE leaves a conflicting existing row untouched, so edited seed values
            // do not update an agent that is already stored.
            c.prepareStatement("INSERT OR IGNORE INTO agent_definition(id, workspace_id, name, avatar_path, avatar_color, role, persona, default_model_id, is_local, presence, created_at, updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)").use {
                it.setString(1, id); it.setString(2, "ws-local"); it.setString(3, name); it.setNull(4, java.sql.Types.VARCHAR)
                it.setString(5, color); it.setString(6, role); it.setString(7, persona); it.setString(8, modelId)
                // is_local is stored as 1 or 0 and presence as the enum constant name, so
                // PresenceDto.BUSY becomes BUSY. created_at and updated_at share one timestamp.
                it.setInt(9, if (isLocal) 1 else 0); it.setString(10, presence.name); it.setString(11, now); it.setString(12, now)
                it.executeUpdate()
            }
            c.prepareStatement("INSERT OR IGNORE INTO agent_model(id, agent_definition_id, model_id, model_name, priority, is_local, created_at) VALUES(?,?,?,?,?,?,?)").use {
                // The model row id is built from the agent id, so agent-atlas gives am-agent-atlas
                // and this insert is also ignored on reruns. The runtime argument is stored in
                // model_name with priority 0.
                it.setString(1, "am-$id"); it.setString(2, id); it.setString(3, modelId); it.setString(4, runtime); it.setInt(5, 0); it.setInt(6, if (isLocal) 1 else 0); it.setString(7, now); it.executeUpdate()
            }
        }
    }
}
