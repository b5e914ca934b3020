/*
 * Keeps agent definitions as agent_definition rows and maps them to and from AgentProfileDto,
 * storing lists as JSON and flags as 0 or 1. createIdempotently, update and duplicate also copy
 * model choices into agent-level model_assignment rows and a priority-0 agent_model row. Every
 * read lets the active model_assignment rows override the row's own model columns. Creation and
 * generic mutations pass through the idempotency table, so a repeated key returns the stored
 * outcome instead of writing again. Creation and update reject any scope other than a personal
 * one.
 */
package app.host.persistence

import app.host.provider.actionFingerprint
import app.shared.contracts.http.AgentAvailabilityDto
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentModelAssignmentsDto
import app.shared.contracts.http.AgentPermissionsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentScope
import app.shared.contracts.http.AgentStatusDto
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.UpdateAgentRequest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types

/** Admits only a missing or personal scope without an organisation tenant; organisation publication stays closed. */
internal fun requirePersonalAgentScope(scope: AgentScope?, organisationTenantId: String?) {
    // Because && binds tighter than ||, this rejects a scope set to anything but PERSONAL, and
    // also any non-null tenant id whatever the scope. Example: scope PERSONAL with tenant "t1" is
    // rejected, while scope null with tenant null passes.
    if (scope != null && scope != AgentScope.PERSONAL || organisationTenantId != null) {
        throw AgentActionRejectedException(
            "ORG_AGENT_AUTHORITY_UNAVAILABLE",
            "Organisation Agent publication requires governed BUSINESS-tenant approval, versioning and audit. " +
                "This Host cannot publish or convert a personal Agent.",
        )
    }
}

class AgentDefinitionRepository(
    private val db: Database,
) {
    /**
     * encodeDefaults writes every field into stored snapshots and fingerprints, including fields
     * left at their default. ignoreUnknownKeys lets stored JSON that carries fields the current
     * classes lack still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Joins an open transaction when there is one. A connection still in auto-commit mode means
     * none is open, so a new one is started through db.transaction. Otherwise the block runs on
     * the handed connection inside the caller's transaction.
     */
    internal fun <T> transaction(block: (Connection) -> T): T = db.withConnection { connection ->
        if (connection.autoCommit) db.transaction(block) else block(connection)
    }

    /**
     * Applies change to the agent once per workspace, agent and key, and returns null when the
     * agent is missing or belongs to another workspace. This method writes only the idempotency
     * row, so any write to the agent itself has to happen inside change or finalizeResponse. The
     * value that is stored and returned is finalizeResponse applied to the changed profile.
     */
    fun mutateIdempotently(
        workspaceId: String,
        agentId: String,
        action: String,
        idempotencyKey: String,
        requestFingerprint: String,
        expectedRevision: Long?,
        expectedUpdatedAt: Instant? = null,
        finalizeResponse: (AgentProfileDto) -> AgentProfileDto,
        change: (AgentProfileDto) -> AgentProfileDto,
    ): AgentMutationResult? = transaction { connection ->
        val storageKey = "agent-action:${actionFingerprint(workspaceId, agentId, idempotencyKey)}"
        // The storage key hashes workspace, agent and client key together, so one client key may
        // be reused across agents. The fingerprint folds in the action name, so the same key sent
        // with another action counts as a conflict.
        val fingerprint = actionFingerprint(action, requestFingerprint)
        connection.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { statement ->
            statement.setString(1, storageKey)
            statement.executeQuery().use { rows ->
                if (rows.next()) {
                    val stored = json.decodeFromString(StoredAgentMutation.serializer(), rows.getString(1))
                    // A reused key carrying a different action or request throws
                    // IDEMPOTENCY_CONFLICT. Unlike createIdempotently, this path raises an
                    // exception instead of returning a result value.
                    if (stored.fingerprint != fingerprint) {
                        throw AgentActionRejectedException(
                            "IDEMPOTENCY_CONFLICT",
                            "action key was used for a different Agent request",
                        )
                    }
                    // A replay returns the stored profile as it was then and keeps the original
                    // changed flag. It skips both the staleness check and the change.
                    return@transaction AgentMutationResult(stored.profile, replayed = true, changed = stored.changed)
                }
            }
        }
        // A missing agent and an agent from another workspace both give null, so callers cannot
        // tell them apart.
        val current = profile(agentId)?.takeIf { it.workspaceId == workspaceId } ?: return@transaction null
        // Each expectation is checked only when it is given. Example: expectedRevision 4 against a
        // stored revision 5 throws STALE_AGENT, while null for both skips the check.
        if (expectedRevision != null && expectedRevision != current.revision ||
            expectedUpdatedAt != null && expectedUpdatedAt != current.updatedAt
        ) {
            throw AgentActionRejectedException("STALE_AGENT", "Agent changed after this screen loaded; reload before changing it")
        }
        val changedProfile = change(current)
        // Data-class equality decides changed. A change that returns an equal profile reports
        // changed = false but is still recorded, so a retry replays that result.
        val changed = changedProfile != current
        val response = finalizeResponse(changedProfile)
        // The idempotency row is written only after change and finalizeResponse both return. If
        // either throws, this method records nothing, and a retry runs the change again.
        connection.prepareStatement("INSERT INTO idempotency(key,result,created_at) VALUES(?,?,?)").use { statement ->
            statement.setString(1, storageKey)
            statement.setString(3, Clock.System.now().toString())
            statement.setString(2, json.encodeToString(StoredAgentMutation(fingerprint, response, changed)))
            statement.executeUpdate()
        }
        AgentMutationResult(response, replayed = false, changed = changed)
    }

    /**
     * Creates the agent and its model assignments inside one transaction. Unknown or unavailable
     * models are reported before the agent row is written.
     */
    fun createIdempotently(
        workspaceId: String,
        id: String,
        req: CreateAgentRequest,
        modelAdmissionFailure: (String) -> String?,
    ): AgentCreatePersistenceResult = db.transaction {
        // The scope is checked before the idempotency lookup, so even a replayed key with an
        // organisation scope is rejected.
        requirePersonalAgentScope(req.scope, req.organisationTenantId)
        db.withConnection { c ->
            val idempotencyKey = "agent-create:${workspaceId}:${req.idempotencyKey}"
            val requestFingerprint = json.encodeToString(CreateAgentRequest.serializer(), req)
            c.prepareStatement("SELECT result FROM idempotency WHERE key = ?").use { ps ->
                ps.setString(1, idempotencyKey)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        val stored = json.decodeFromString(StoredAgentCreateResult.serializer(), rs.getString("result"))
                        // For the same request, the agent id stored on first success comes back,
                        // not the id passed in now. A different request under the same key returns
                        // IdempotencyConflict as a value instead of throwing.
                        return@withConnection if (stored.requestFingerprint == requestFingerprint) {
                            AgentCreatePersistenceResult.Replayed(stored.agentId)
                        } else AgentCreatePersistenceResult.IdempotencyConflict
                    }
                }
            }
            // Each distinct requested model must exist in model_definition and pass
            // modelAdmissionFailure, where a non-null string is the refusal reason. The first
            // failure returns before anything is written. Example: primary "m1", fallback "m1" and
            // offline null check only "m1", and only once.
            requestedModelIds(req.models).forEach { modelId ->
                val exists = c.prepareStatement("SELECT 1 FROM model_definition WHERE id = ?").use { ps ->
                    ps.setString(1, modelId)
                    ps.executeQuery().use { it.next() }
                }
                if (!exists) return@withConnection AgentCreatePersistenceResult.UnknownModel(modelId)
                modelAdmissionFailure(modelId)?.let {
                    return@withConnection AgentCreatePersistenceResult.UnavailableModel(modelId, it)
                }
            }
            // Writes in this order: the agent row, then its model_assignment rows, then the
            // priority-0 agent_model row, and only then the idempotency record. The agent_model
            // row's local flag defaults to true when the model is unknown.
            create(workspaceId, id, req)
            persistInitialModelAssignments(c, id, req.models)
            persistLegacyPrimaryModel(c, id, req.models.primaryModelId)
            // Only the fingerprint and the agent id are stored, so a replay yields an id and no
            // profile.
            c.prepareStatement("INSERT INTO idempotency(key, result, created_at) VALUES(?,?,?)").use { ps ->
                ps.setString(1, idempotencyKey)
                ps.setString(
                    2,
                    json.encodeToString(StoredAgentCreateResult.serializer(), StoredAgentCreateResult(requestFingerprint, id)),
                )
                ps.setString(3, Clock.System.now().toString())
                ps.executeUpdate()
            }
            AgentCreatePersistenceResult.Created(id)
        }
    }

    /**
     * Inserts the agent row alone; model_assignment and agent_model rows are added by
     * createIdempotently, not here. Presence starts as 'OFFLINE', avatar_path as NULL, and
     * created_at equals updated_at. The result is read back through profile, so its models already
     * reflect effectiveModels.
     */
    fun create(workspaceId: String, id: String, req: CreateAgentRequest): AgentProfileDto =
        db.withConnection { c ->
            requirePersonalAgentScope(req.scope, req.organisationTenantId)
            val now = Clock.System.now().toString()
            // The literal 'OFFLINE' fills presence between the ninth and tenth placeholders. So
            // parameter 10 binds communication_style, and the thirty parameters end at updated_at.
            c.prepareStatement(
                """
                INSERT INTO agent_definition(
                    id, workspace_id, name, avatar_path, avatar_color, role, persona,
                    default_model_id, is_local, presence, communication_style, concise_responses,
                    system_instructions, status_icon, allowed_tools, repository_permissions,
                    attachment_access, vision_access, memory_access, mental_thinking_access,
                    max_child_agents, max_delegation_depth, concurrency_limit, worktree_policy,
                    commit_policy, validation_policy, enabled, fallback_model_id, offline_model_id,
                    created_at, updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?, 'OFFLINE', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
            ).use { ps ->
                ps.setString(1, id)
                ps.setString(2, workspaceId)
                ps.setString(3, req.name)
                ps.setNull(4, Types.VARCHAR)
                ps.setString(5, req.avatarColor)
                ps.setString(6, req.persona.role)
                ps.setString(7, req.persona.persona)
                ps.setString(8, req.models.primaryModelId)
                // is_local follows the primary model's execution_location when that model is
                // known. An unknown id falls back to req.isLocal, and a null primary counts as
                // local.
                ps.setInt(9, if (primaryIsLocal(req.models.primaryModelId, req.isLocal)) 1 else 0)
                ps.setString(10, req.persona.communicationStyle)
                ps.setInt(11, if (req.persona.conciseResponses) 1 else 0)
                ps.setString(12, req.persona.systemInstructions)
                ps.setString(13, req.persona.statusIcon)
                // Tool and repository lists are stored as JSON arrays, which rsToProfile decodes
                // through decodeStrList.
                ps.setString(14, json.encodeToString(req.permissions.allowedTools))
                ps.setString(15, json.encodeToString(req.permissions.repositoryPermissions))
                ps.setInt(16, if (req.permissions.attachmentAccess) 1 else 0)
                ps.setInt(17, if (req.permissions.visionAccess) 1 else 0)
                ps.setInt(18, if (req.permissions.memoryAccess) 1 else 0)
                ps.setInt(19, if (req.permissions.mentalThinkingAccess) 1 else 0)
                ps.setInt(20, req.limits.maxChildAgents)
                ps.setInt(21, req.limits.maxDelegationDepth)
                ps.setInt(22, req.limits.concurrencyLimit)
                ps.setString(23, req.limits.worktreePolicy)
                ps.setString(24, req.limits.commitPolicy)
                ps.setString(25, req.limits.validationPolicy)
                ps.setInt(26, if (req.enabled) 1 else 0)
                ps.setString(27, req.models.fallbackModelId)
                ps.setString(28, req.models.offlineModelId)
                ps.setString(29, now)
                ps.setString(30, now)
                ps.executeUpdate()
            }
            profile(id)!!
        }

    /**
     * Rewrites every column from the merged profile and bumps revision even when nothing differs.
     * The previous profile is read through rsToProfile, so its models are the effective ones, and
     * unchanged model fields are written back as the active assignments. Returns null for an
     * unknown id; the workspace is not checked here.
     */
    fun update(id: String, req: UpdateAgentRequest): AgentProfileDto? = transaction { c ->
        requirePersonalAgentScope(req.scope, req.organisationTenantId)
        val previous = c.prepareStatement("SELECT * FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { if (it.next()) rsToProfile(it) else null }
        } ?: return@transaction null
        // Example: a new primary whose execution_location is 'LOCAL' makes isLocal true. A primary
        // id absent from model_definition keeps the previous flag, and a null primary gives true.
        val profile = merge(previous, req).let { it.copy(isLocal = primaryIsLocal(it.models.primaryModelId, previous.isLocal)) }
        c.prepareStatement(
            """
            UPDATE agent_definition SET name = ?, avatar_color = ?, role = ?, persona = ?,
                communication_style = ?, concise_responses = ?, system_instructions = ?, status_icon = ?,
                allowed_tools = ?, repository_permissions = ?, attachment_access = ?, vision_access = ?,
                memory_access = ?, mental_thinking_access = ?, max_child_agents = ?, max_delegation_depth = ?,
                concurrency_limit = ?, worktree_policy = ?, commit_policy = ?, validation_policy = ?,
                enabled = ?, avatar_path = ?, default_model_id = ?, fallback_model_id = ?, offline_model_id = ?, updated_at = ?,
                is_local = ?, revision = revision + 1
             WHERE id = ?
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, profile.name)
            ps.setString(2, profile.avatarColor)
            ps.setString(3, profile.persona.role)
            ps.setString(4, profile.persona.persona)
            ps.setString(5, profile.persona.communicationStyle)
            ps.setInt(6, if (profile.persona.conciseResponses) 1 else 0)
            ps.setString(7, profile.persona.systemInstructions)
            ps.setString(8, profile.persona.statusIcon)
            ps.setString(9, json.encodeToString(profile.permissions.allowedTools))
            ps.setString(10, json.encodeToString(profile.permissions.repositoryPermissions))
            ps.setInt(11, if (profile.permissions.attachmentAccess) 1 else 0)
            ps.setInt(12, if (profile.permissions.visionAccess) 1 else 0)
            ps.setInt(13, if (profile.permissions.memoryAccess) 1 else 0)
            ps.setInt(14, if (profile.permissions.mentalThinkingAccess) 1 else 0)
            ps.setInt(15, profile.limits.maxChildAgents)
            ps.setInt(16, profile.limits.maxDelegationDepth)
            ps.setInt(17, profile.limits.concurrencyLimit)
            ps.setString(18, profile.limits.worktreePolicy)
            ps.setString(19, profile.limits.commitPolicy)
            ps.setString(20, profile.limits.validationPolicy)
            ps.setInt(21, if (profile.enabled) 1 else 0)
            ps.setString(22, profile.avatarPath)
            ps.setString(23, profile.models.primaryModelId)
            ps.setString(24, profile.models.fallbackModelId)
            ps.setString(25, profile.models.offlineModelId)
            ps.setString(26, Clock.System.now().toString())
            ps.setInt(27, if (profile.isLocal) 1 else 0)
            ps.setString(28, id)
            ps.executeUpdate()
        }
        // The legacy primary row is deleted and then written again under the fixed id
        // am-<agentId>-primary. A null primary leaves no row at all.
        c.prepareStatement("DELETE FROM agent_model WHERE agent_definition_id = ? AND priority = 0").use {
            it.setString(1, id)
            it.executeUpdate()
        }
        persistLegacyPrimaryModel(c, id, profile.models.primaryModelId, profile.isLocal)
        // Agent-level assignments are replaced only when the request carries models; otherwise the
        // existing rows stay. backfillLegacyReplays runs on this same connection first. The three
        // rows are then deleted and written again under their fixed ids, so without the delete
        // those ids would be inserted a second time.
        if (req.models != null) {
            ModelAssignmentRepository(db).backfillLegacyReplays(c)
            c.prepareStatement(
                "DELETE FROM model_assignment WHERE agent_definition_id = ? AND level IN ('AGENT_PRIMARY','AGENT_FALLBACK','AGENT_OFFLINE')",
            ).use { statement ->
                statement.setString(1, id)
                statement.executeUpdate()
            }
            persistInitialModelAssignments(c, id, profile.models)
        }
        profile(id)
    }

    /**
     * Returns agents from every workspace, ordered by name. Each row also costs one
     * ModelAssignmentRepository.listForAgent call through effectiveModels.
     */
    fun list(): List<AgentProfileDto> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT * FROM agent_definition ORDER BY name").use { rs ->
            buildList { while (rs.next()) add(rsToProfile(rs)) }
        }
    }

    fun profile(id: String): AgentProfileDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { if (it.next()) rsToProfile(it) else null }
        }
    }

    /**
     * The enabled != ? guard turns a request for the current state into a no-op that leaves
     * revision and updated_at untouched. An unknown id is ignored without error.
     */
    fun setEnabled(id: String, enabled: Boolean) = db.withConnection { c ->
        c.prepareStatement("UPDATE agent_definition SET enabled = ?, updated_at = ?, revision = revision + 1 WHERE id = ? AND enabled != ?")
            .use { ps ->
                ps.setInt(1, if (enabled) 1 else 0)
                ps.setString(2, Clock.System.now().toString())
                ps.setString(3, id)
                ps.setInt(4, if (enabled) 1 else 0)
                ps.executeUpdate()
            }
        Unit
    }

    /**
     * Returns true only when a row was removed. Only agent_definition is touched here; this method
     * deletes no model_assignment or agent_model rows.
     */
    fun delete(id: String): Boolean = db.withConnection { c ->
        c.prepareStatement("DELETE FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Copies the source agent under a new id and name into the source's workspace, with fresh
     * timestamps and presence 'OFFLINE'. The source models read here are the effective ones, so
     * the copy's columns and assignment rows reflect active model_assignment overrides. Returns
     * null if the source id is unknown.
     */
    fun duplicate(sourceId: String, newId: String, name: String): AgentProfileDto? = transaction { c ->
        val src = c.prepareStatement("SELECT * FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, sourceId)
            ps.executeQuery().use { if (it.next()) rsToProfile(it) else null }
        } ?: return@transaction null
        val now = Clock.System.now().toString()
        c.prepareStatement(
            """
            INSERT INTO agent_definition(
                id, workspace_id, name, avatar_path, avatar_color, role, persona,
                default_model_id, is_local, presence, communication_style, concise_responses,
                system_instructions, status_icon, allowed_tools, repository_permissions,
                attachment_access, vision_access, memory_access, mental_thinking_access,
                max_child_agents, max_delegation_depth, concurrency_limit, worktree_policy,
                commit_policy, validation_policy, enabled, fallback_model_id, offline_model_id,
                created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?, 'OFFLINE', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, newId)
            ps.setString(2, src.workspaceId)
            ps.setString(3, name)
            ps.setString(4, src.avatarPath)
            ps.setString(5, src.avatarColor)
            ps.setString(6, src.persona.role)
            ps.setString(7, src.persona.persona)
            ps.setString(8, src.models.primaryModelId)
            // isLocal is copied as stored instead of being recomputed from the model. The same
            // flag serves below as the legacy row's fallback.
            ps.setInt(9, if (src.isLocal) 1 else 0)
            ps.setString(10, src.persona.communicationStyle)
            ps.setInt(11, if (src.persona.conciseResponses) 1 else 0)
            ps.setString(12, src.persona.systemInstructions)
            ps.setString(13, src.persona.statusIcon)
            ps.setString(14, json.encodeToString(src.permissions.allowedTools))
            ps.setString(15, json.encodeToString(src.permissions.repositoryPermissions))
            ps.setInt(16, if (src.permissions.attachmentAccess) 1 else 0)
            ps.setInt(17, if (src.permissions.visionAccess) 1 else 0)
            ps.setInt(18, if (src.permissions.memoryAccess) 1 else 0)
            ps.setInt(19, if (src.permissions.mentalThinkingAccess) 1 else 0)
            ps.setInt(20, src.limits.maxChildAgents)
            ps.setInt(21, src.limits.maxDelegationDepth)
            ps.setInt(22, src.limits.concurrencyLimit)
            ps.setString(23, src.limits.worktreePolicy)
            ps.setString(24, src.limits.commitPolicy)
            ps.setString(25, src.limits.validationPolicy)
            ps.setInt(26, 0) // duplicated agents start disabled
            ps.setString(27, src.models.fallbackModelId)
            ps.setString(28, src.models.offlineModelId)
            ps.setString(29, now)
            ps.setString(30, now)
            ps.executeUpdate()
        }
        persistInitialModelAssignments(c, newId, src.models)
        persistLegacyPrimaryModel(c, newId, src.models.primaryModelId, src.isLocal)
        profile(newId)
    }

    fun exists(id: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * Reads the legacy priority-0 agent_model row, not default_model_id or model_assignment.
     * Returns null when no such row exists.
     */
    fun primaryModelId(id: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT model_id FROM agent_model WHERE agent_definition_id = ? AND priority = 0 LIMIT 1")
            .use { ps ->
                ps.setString(1, id)
                ps.executeQuery().use { if (it.next()) it.getString("model_id") else null }
            }
    }

    /**
     * Needs a row holding every agent_definition column. Models come from effectiveModels and
     * availability is derived from enabled alone. PresenceDto.valueOf throws for a stored presence
     * that is not an enum name.
     */
    private fun rsToProfile(rs: ResultSet): AgentProfileDto {
        val persona = AgentPersonaDto(
            role = rs.getString("role"),
            persona = rs.getString("persona"),
            communicationStyle = rs.getString("communication_style"),
            conciseResponses = rs.getInt("concise_responses") == 1,
            systemInstructions = rs.getString("system_instructions"),
            statusIcon = rs.getString("status_icon"),
        )
        val permissions = AgentPermissionsDto(
            allowedTools = decodeStrList(rs.getString("allowed_tools")),
            repositoryPermissions = decodeStrList(rs.getString("repository_permissions")),
            attachmentAccess = rs.getInt("attachment_access") == 1,
            visionAccess = rs.getInt("vision_access") == 1,
            memoryAccess = rs.getInt("memory_access") == 1,
            mentalThinkingAccess = rs.getInt("mental_thinking_access") == 1,
        )
        val limits = AgentLimitsDto(
            maxChildAgents = rs.getInt("max_child_agents"),
            maxDelegationDepth = rs.getInt("max_delegation_depth"),
            concurrencyLimit = rs.getInt("concurrency_limit").coerceAtLeast(1),
            worktreePolicy = rs.getString("worktree_policy"),
            commitPolicy = rs.getString("commit_policy"),
            validationPolicy = rs.getString("validation_policy"),
        )
        val assignment = AgentModelAssignmentsDto(
            primaryModelId = rs.getString("default_model_id"),
            fallbackModelId = rs.getString("fallback_model_id"),
            offlineModelId = rs.getString("offline_model_id"),
        )
        val agentId = rs.getString("id")
        val modelAssignments = effectiveModels(agentId, assignment)
        val enabled = rs.getInt("enabled") == 1
        return AgentProfileDto(
            id = agentId,
            workspaceId = rs.getString("workspace_id"),
            name = rs.getString("name"),
            avatarPath = rs.getString("avatar_path"),
            avatarColor = rs.getString("avatar_color"),
            persona = persona,
            models = modelAssignments,
            permissions = permissions,
            limits = limits,
            enabled = enabled,
            isLocal = rs.getInt("is_local") == 1,
            presence = PresenceDto.valueOf(rs.getString("presence")),
            availability = AgentAvailabilityDto(
                agentId = agentId,
                available = enabled,
                status = if (enabled) AgentStatusDto.AVAILABLE else AgentStatusDto.DISABLED,
            ),
            createdAt = Instant.parse(rs.getString("created_at")),
            updatedAt = Instant.parse(rs.getString("updated_at")),
            revision = rs.getLong("revision"),
        )
    }

    /**
     * Null or blank text reads as an empty list. Anything else must be a JSON string array, or
     * decoding throws.
     */
    private fun decodeStrList(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList()
        else json.decodeFromString(raw)

    /**
     * Null request fields keep the existing values. A given persona replaces the old one: role,
     * persona and conciseResponses are taken as sent, while communicationStyle, systemInstructions
     * and statusIcon fall back when null. Permissions, limits and models are replaced as whole
     * objects, never field by field.
     */
    private fun merge(existing: AgentProfileDto, req: UpdateAgentRequest): AgentProfileDto {
        val p = req.persona
        return existing.copy(
            name = req.name ?: existing.name,
            avatarColor = req.avatarColor ?: existing.avatarColor,
            avatarPath = req.avatarPath ?: existing.avatarPath,
            enabled = req.enabled ?: existing.enabled,
            persona = if (p != null) AgentPersonaDto(
                role = p.role,
                persona = p.persona,
                communicationStyle = p.communicationStyle ?: existing.persona.communicationStyle,
                conciseResponses = p.conciseResponses,
                systemInstructions = p.systemInstructions ?: existing.persona.systemInstructions,
                statusIcon = p.statusIcon ?: existing.persona.statusIcon,
            ) else existing.persona,
            permissions = req.permissions ?: existing.permissions,
            limits = req.limits ?: existing.limits,
            models = req.models ?: existing.models,
        )
    }

    /**
     * Idempotency record for creation, holding the request fingerprint and the id of the agent it
     * created.
     */
    @Serializable
    private data class StoredAgentCreateResult(val requestFingerprint: String, val agentId: String)

    /**
     * Idempotency record for mutateIdempotently, holding the fingerprint, the finalized profile
     * returned on replay, and whether the change altered the profile.
     */
    @Serializable
    private data class StoredAgentMutation(
        val fingerprint: String,
        val profile: AgentProfileDto,
        val changed: Boolean,
    )

    /**
     * Returns the non-null ids in primary, fallback, offline order, with repeats dropped.
     */
    private fun requestedModelIds(models: AgentModelAssignmentsDto): List<String> =
        listOfNotNull(models.primaryModelId, models.fallbackModelId, models.offlineModelId).distinct()

    /**
     * Writes one agent-level model_assignment row for each non-null model, with conversation and
     * instruction ids left NULL. Ids are fixed per agent and level; for example, agent "a1" at
     * AGENT_FALLBACK gets "asg-a1-agent_fallback". Callers that rewrite these rows therefore
     * delete the old ones first, as update does.
     */
    private fun persistInitialModelAssignments(
        connection: Connection,
        agentId: String,
        models: AgentModelAssignmentsDto,
    ) {
        val now = Clock.System.now().toString()
        listOf(
            ModelAssignmentLevel.AGENT_PRIMARY to models.primaryModelId,
            ModelAssignmentLevel.AGENT_FALLBACK to models.fallbackModelId,
            ModelAssignmentLevel.AGENT_OFFLINE to models.offlineModelId,
        ).forEach { (level, modelId) ->
            if (modelId != null) connection.prepareStatement(
                """
                INSERT INTO model_assignment(id, level, agent_definition_id, conversation_id, instruction_id, model_id, created_at)
                VALUES(?,?,?,NULL,NULL,?,?)
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, "asg-$agentId-${level.name.lowercase()}")
                statement.setString(2, level.name)
                statement.setString(3, agentId)
                statement.setString(4, modelId)
                statement.setString(5, now)
                statement.executeUpdate()
            }
        }
    }

    /**
     * Writes the priority-0 agent_model row. When model_definition lists the model, the name and
     * local flag come from there, and only 'LOCAL' counts as local. Otherwise the model id doubles
     * as the name and fallbackIsLocal decides the flag; for example, unknown "m9" with the default
     * gives name "m9" and is_local 1.
     */
    private fun persistLegacyPrimaryModel(
        connection: Connection,
        agentId: String,
        modelId: String?,
        fallbackIsLocal: Boolean = true,
    ) {
        if (modelId == null) return
        val metadata = connection.prepareStatement(
            "SELECT display_name, execution_location FROM model_definition WHERE id = ?",
        ).use { statement ->
            statement.setString(1, modelId)
            statement.executeQuery().use { rows ->
                if (rows.next()) rows.getString("display_name") to (rows.getString("execution_location") == "LOCAL")
                else null
            }
        } ?: (modelId to fallbackIsLocal)
        connection.prepareStatement(
            "INSERT INTO agent_model(id, agent_definition_id, model_id, model_name, priority, is_local, created_at) " +
                "VALUES(?,?,?,?,0,?,?)",
        ).use { statement ->
            statement.setString(1, "am-$agentId-primary")
            statement.setString(2, agentId)
            statement.setString(3, modelId)
            statement.setString(4, metadata.first)
            statement.setInt(5, if (metadata.second) 1 else 0)
            statement.setString(6, Clock.System.now().toString())
            statement.executeUpdate()
        }
    }

    /**
     * A null id counts as local. A listed model is local only when its execution_location is
     * 'LOCAL', and an unlisted id returns fallback.
     */
    private fun primaryIsLocal(modelId: String?, fallback: Boolean): Boolean = db.withConnection { connection ->
        if (modelId == null) return@withConnection true
        connection.prepareStatement("SELECT execution_location FROM model_definition WHERE id = ?").use { statement ->
            statement.setString(1, modelId)
            statement.executeQuery().use { rows -> if (rows.next()) rows.getString(1) == "LOCAL" else fallback }
        }
    }

    /**
     * For each level the active model_assignment row wins, and the row's own column is the
     * fallback. Example: an AGENT_PRIMARY assignment to "m2" over default_model_id "m1" yields
     * primary "m2". If listForAgent returned two rows for one level, associateBy keeps the later
     * one.
     */
    private fun effectiveModels(agentId: String, snapshot: AgentModelAssignmentsDto): AgentModelAssignmentsDto {
        val active = ModelAssignmentRepository(db).listForAgent(agentId).associateBy { it.level }
        return AgentModelAssignmentsDto(
            primaryModelId = active[ModelAssignmentLevel.AGENT_PRIMARY]?.modelId ?: snapshot.primaryModelId,
            fallbackModelId = active[ModelAssignmentLevel.AGENT_FALLBACK]?.modelId ?: snapshot.fallbackModelId,
            offlineModelId = active[ModelAssignmentLevel.AGENT_OFFLINE]?.modelId ?: snapshot.offlineModelId,
        )
    }
}
