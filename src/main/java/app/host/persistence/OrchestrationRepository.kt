/*
 * Stores and reads orchestration records through JDBC prepared statements: dependency edges
 * between runs, agent questions and user answers, coordination messages, activity items and
 * reassignment history. Each public method opens its own db.withConnection block, binds parameters
 * by position and maps result rows into shared contract DTOs, mostly through the private row
 * readers. Timestamps are written as ISO-8601 text from Clock.System.now() and parsed back with
 * Instant.parse. Enums are stored by name, and list or object fields are stored as JSON text. A
 * question is created OPEN by insertQuestion, changed by resolveQuestion and answered through
 * insertAnswer, and answeredQuestionPairsForInstruction later joins questions and answers back
 * together.
 */
package app.host.persistence

import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.ActivityKindDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.CoordinationKindDto
import app.shared.contracts.http.CoordinationMessageDto
import app.shared.contracts.http.DependencyEdgeDto
import app.shared.contracts.http.DependencyTypeDto
import app.shared.contracts.http.QuestionCodeContextDto
import app.shared.contracts.http.QuestionStatusDto

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The only state shared between methods is the db handle and the Json instance below; every query
 * or update runs inside its own withConnection call.
 */
class OrchestrationRepository(private val db: Database) {

    /**
     * encodeDefaults writes default-valued properties into stored JSON, so the stored text carries
     * every property; ignoreUnknownKeys lets stored JSON with extra keys still decode instead of
     * throwing.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // ── Dependency edges ──────────────────────────────────────────────────

    fun insertDependencyEdge(
        id: String,
        instructionId: String,
        fromRunId: String,
        toRunId: String,
        type: DependencyTypeDto,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO dependency_edge(id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at)
               VALUES(?,?,?,?,?,0,?,NULL)""",
        ).use { ps ->
            ps.setString(1, id)
            // The SQL hard-codes resolved = 0 and resolved_at = NULL, so only six placeholders are
            // bound and every new edge starts unresolved.
            ps.setString(2, instructionId)
            ps.setString(3, fromRunId)
            ps.setString(4, toRunId)
            // Stored as the enum name so the readers can turn it back with
            // DependencyTypeDto.valueOf.
            ps.setString(5, type.name)
            ps.setString(6, Clock.System.now().toString())
            // Returns the JDBC update count, which is 1 when the row is inserted.
            ps.executeUpdate()
        }
    }

    /**
     * Marks one edge resolved and stamps resolved_at; returns 0 when no edge has that id, and a
     * second call overwrites resolved_at with the later time.
     */
    fun resolveDependencyEdge(edgeId: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE dependency_edge SET resolved = 1, resolved_at = ? WHERE id = ?")
            .use { ps ->
                ps.setString(1, Clock.System.now().toString())
                ps.setString(2, edgeId)
                ps.executeUpdate()
            }
    }

    /**
     * Returns every edge of the instruction, resolved or not, in whatever order the database
     * yields since no ORDER BY is given.
     */
    fun dependenciesForInstruction(instructionId: String): List<DependencyEdgeDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at FROM dependency_edge WHERE instruction_id = ?",
        ).use { ps ->
            ps.setString(1, instructionId)
            ps.executeQuery().use { rs ->
                buildList {
                    // A type string that is not a DependencyTypeDto name falls back to
                    // REQUIRES_COMPLETION_OF rather than failing the whole read; this mapping is
                    // repeated in blockingDependenciesForRun, so a change to one must be mirrored
                    // in the other.
                    while (rs.next()) add(
                        DependencyEdgeDto(
                            id = rs.getString("id"),
                            instructionId = rs.getString("instruction_id"),
                            fromRunId = rs.getString("from_run_id"),
                            toRunId = rs.getString("to_run_id"),
                            type = runCatching { DependencyTypeDto.valueOf(rs.getString("type")) }
                                .getOrDefault(DependencyTypeDto.REQUIRES_COMPLETION_OF),
                            resolved = rs.getInt("resolved") == 1,
                            createdAt = Instant.parse(rs.getString("created_at")),
                            resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) },
                        ),
                    )
                }
            }
        }
    }

    /** Unresolved dependency edges pointing INTO [runId]. */
    fun blockingDependenciesForRun(runId: String): List<DependencyEdgeDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT id, instruction_id, from_run_id, to_run_id, type, resolved, created_at, resolved_at FROM dependency_edge WHERE to_run_id = ? AND resolved = 0",
        ).use { ps ->
            ps.setString(1, runId)
            // Filters on to_run_id and resolved = 0, so resolving an edge through
            // resolveDependencyEdge removes it from this result.
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        DependencyEdgeDto(
                            id = rs.getString("id"),
                            instructionId = rs.getString("instruction_id"),
                            fromRunId = rs.getString("from_run_id"),
                            toRunId = rs.getString("to_run_id"),
                            type = runCatching { DependencyTypeDto.valueOf(rs.getString("type")) }
                                .getOrDefault(DependencyTypeDto.REQUIRES_COMPLETION_OF),
                            resolved = rs.getInt("resolved") == 1,
                            createdAt = Instant.parse(rs.getString("created_at")),
                            resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) },
                        ),
                    )
                }
            }
        }
    }

    // ── Agent questions ───────────────────────────────────────────────────

    fun insertQuestion(
        id: String,
        instructionId: String,
        agentRunId: String,
        agentId: String,
        question: String,
        answerType: AnswerTypeDto,
        options: List<String>,
        codeContext: QuestionCodeContextDto?,
        suggestedAnswers: List<String>,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO agent_question(
                id, instruction_id, agent_run_id, agent_id, question, answer_type, options,
                code_context, suggested_answers, status, asked_at, resolved_at, deferred_to
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,NULL,NULL)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, instructionId)
            ps.setString(3, agentRunId)
            ps.setString(4, agentId)
            ps.setString(5, question)
            ps.setString(6, answerType.name)
            // Lists are stored as JSON arrays, so an empty list becomes "[]" rather than NULL;
            // decodeStringList maps unreadable text back to an empty list.
            ps.setString(7, json.encodeToString(options))
            // A null code context is stored as SQL NULL and reads back as null in readQuestion.
            ps.setNullableString(8, codeContext?.let { json.encodeToString(it) })
            ps.setString(9, json.encodeToString(suggestedAnswers))
            // Every new question starts OPEN, which is the literal the open-question queries
            // filter on.
            ps.setString(10, QuestionStatusDto.OPEN.name)
            ps.setString(11, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches, because readQuestion yields an empty list and firstOrNull
     * takes nothing from it.
     */
    fun questionById(id: String): AgentQuestionResponse? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM agent_question WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs ->
                readQuestion(rs).firstOrNull()
            }
        }
    }

    /**
     * Only rows whose status text is exactly 'OPEN' are returned, oldest first by asked_at.
     */
    fun openQuestionsForInstruction(instructionId: String): List<AgentQuestionResponse> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM agent_question WHERE instruction_id = ? AND status = 'OPEN' ORDER BY asked_at ASC",
        ).use { ps ->
            ps.setString(1, instructionId)
            ps.executeQuery().use { rs -> readQuestion(rs) }
        }
    }

    /** Every question on an instruction regardless of status. */
    fun questionsForInstruction(instructionId: String): List<AgentQuestionResponse> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM agent_question WHERE instruction_id = ? ORDER BY asked_at ASC",
        ).use { ps ->
            ps.setString(1, instructionId)
            // Same mapping as the open queries, without the status filter.
            ps.executeQuery().use { rs -> readQuestion(rs) }
        }
    }

    /** Question + the user's answer, for questions that were actually answered (not deferred). */
    fun answeredQuestionPairsForInstruction(instructionId: String): List<Pair<String, String>> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT q.question, a.answer
               FROM agent_question q
               JOIN user_answer a ON a.question_id = q.id
               WHERE q.instruction_id = ? AND q.status = 'ANSWERED'
               ORDER BY q.asked_at ASC""",
        ).use { ps ->
            ps.setString(1, instructionId)
            // The inner join drops questions with no user_answer row and yields one pair per
            // answer row; a question with two answers under different idempotency keys produces
            // two pairs.
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(rs.getString("question") to rs.getString("answer"))
                }
            }
        }
    }

    /**
     * The conversation is reached through the instruction table, so a question appears only if its
     * instruction_id matches an instruction row of that conversation.
     */
    fun openQuestionsForConversation(conversationId: String): List<AgentQuestionResponse> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT q.* FROM agent_question q
               JOIN instruction i ON q.instruction_id = i.id
               WHERE i.conversation_id = ? AND q.status = 'OPEN'
               ORDER BY q.asked_at ASC""",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> readQuestion(rs) }
        }
    }

    /**
     * Returns the status text held before the update, or null when the question does not exist;
     * the current status is not checked, so any status can be replaced by any other.
     */
    fun resolveQuestion(
        questionId: String,
        status: QuestionStatusDto,
        deferredTo: String?,
    ): String? = db.withConnection { c ->
        val existing = c.prepareStatement("SELECT status FROM agent_question WHERE id = ?").use { ps ->
            ps.setString(1, questionId)
            // The raw column text is returned as is, not parsed into QuestionStatusDto.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString("status") else null }
        } ?: return@withConnection null  // question not found

        // The read and this update are separate statements on the same connection.
        c.prepareStatement(
            "UPDATE agent_question SET status = ?, resolved_at = ?, deferred_to = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, Clock.System.now().toString())
            // A null deferredTo writes SQL NULL, clearing any earlier deferral target.
            ps.setNullableString(3, deferredTo)
            ps.setString(4, questionId)
            ps.executeUpdate()
        }
        // Callers can compare this previous status with the new one, e.g. OPEN before ANSWERED.
        existing // previous status
    }

    /**
     * Returns false without writing when an answer with the same question id and idempotency key
     * already exists, and true after inserting; the question's own status is left unchanged here,
     * since resolveQuestion is what changes it.
     */
    fun insertAnswer(
        answerId: String,
        questionId: String,
        answer: String,
        selectedOptions: List<String>,
        idempotencyKey: String,
    ): Boolean = db.withConnection { c ->
        // Check idempotency first.
        val existing = c.prepareStatement(
            "SELECT 1 FROM user_answer WHERE question_id = ? AND idempotency_key = ?",
        ).use { ps ->
            ps.setString(1, questionId)
            ps.setString(2, idempotencyKey)
            // next() is true when at least one matching row exists.
            ps.executeQuery().use { it.next() }
        }
        if (existing) return@withConnection false // duplicate

        c.prepareStatement(
            "INSERT INTO user_answer(id, question_id, answer, selected_options, idempotency_key, answered_at) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, answerId)
            ps.setString(2, questionId)
            ps.setString(3, answer)
            // Selected options are stored as JSON array text, "[]" for none.
            ps.setString(4, json.encodeToString(selectedOptions))
            ps.setString(5, idempotencyKey)
            ps.setString(6, Clock.System.now().toString())
            ps.executeUpdate()
        }
        true
    }

    /**
     * Consumes the whole cursor. Unknown answer_type and status values fall back to FREE_TEXT and
     * OPEN, and undecodable code_context becomes null, but asked_at is parsed strictly, so
     * malformed timestamp text throws.
     */
    private fun readQuestion(rs: ResultSet): List<AgentQuestionResponse> = buildList {
        while (rs.next()) add(
            AgentQuestionResponse(
                id = rs.getString("id"),
                instructionId = rs.getString("instruction_id"),
                agentRunId = rs.getString("agent_run_id"),
                agentId = rs.getString("agent_id"),
                question = rs.getString("question"),
                answerType = runCatching { AnswerTypeDto.valueOf(rs.getString("answer_type")) }
                    .getOrDefault(AnswerTypeDto.FREE_TEXT),
                options = decodeStringList(rs.getString("options")),
                codeContext = rs.getString("code_context")
                    ?.let { runCatching { json.decodeFromString<QuestionCodeContextDto>(it) }.getOrNull() },
                suggestedAnswers = decodeStringList(rs.getString("suggested_answers")),
                status = runCatching { QuestionStatusDto.valueOf(rs.getString("status")) }
                    .getOrDefault(QuestionStatusDto.OPEN),
                askedAt = Instant.parse(rs.getString("asked_at")),
                resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) },
                deferredTo = rs.getString("deferred_to"),
            ),
        )
    }

    // ── Coordination messages ─────────────────────────────────────────────

    fun insertCoordinationMessage(
        id: String,
        conversationId: String,
        instructionId: String,
        fromAgentId: String,
        fromAgentName: String,
        toAgentId: String?,
        toAgentName: String?,
        kind: CoordinationKindDto,
        body: String,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO coordination_message(
                id, conversation_id, instruction_id, from_agent_id, to_agent_id, kind, body, created_at
            ) VALUES(?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, id)
            // The insert binds eight columns, from id through created_at, in the order listed in
            // the SQL.
            ps.setString(2, conversationId)
            ps.setString(3, instructionId)
            ps.setString(4, fromAgentId)
            // A null recipient is stored as SQL NULL.
            ps.setNullableString(5, toAgentId)
            // Stored by name; readCoordination maps unrecognised names to ASSIGNMENT.
            ps.setString(6, kind.name)
            ps.setString(7, body)
            ps.setString(8, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Messages come back oldest first by created_at text.
     */
    fun coordinationForConversation(conversationId: String): List<CoordinationMessageDto> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT * FROM coordination_message WHERE conversation_id = ? ORDER BY created_at ASC",
        ).use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> readCoordination(rs) }
        }
    }

    /**
     * Maps every remaining row; a malformed created_at throws from Instant.parse.
     */
    private fun readCoordination(rs: ResultSet): List<CoordinationMessageDto> = buildList {
        while (rs.next()) add(
            CoordinationMessageDto(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                instructionId = rs.getString("instruction_id"),
                fromAgentId = rs.getString("from_agent_id"),
                fromAgentName = "",
                toAgentId = rs.getString("to_agent_id"),
                toAgentName = null,
                kind = runCatching { CoordinationKindDto.valueOf(rs.getString("kind")) }
                    .getOrDefault(CoordinationKindDto.ASSIGNMENT),
                body = rs.getString("body"),
                createdAt = Instant.parse(rs.getString("created_at")),
            ),
        )
    }

    // ── Activity items ────────────────────────────────────────────────────

    fun insertActivityItem(
        id: String,
        conversationId: String,
        instructionId: String?,
        kind: ActivityKindDto,
        priority: Int,
        refId: String,
        summary: String,
        detail: String?,
        requiresUserAction: Boolean,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO activity_item(
                id, conversation_id, instruction_id, kind, priority, ref_id, summary, detail,
                requires_user_action, occurred_at, resolved_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,NULL)""",
        ).use { ps ->
            ps.setString(1, id)
            ps.setString(2, conversationId)
            // Activity may exist without an instruction, in which case SQL NULL is stored.
            ps.setNullableString(3, instructionId)
            ps.setString(4, kind.name)
            // Priority is sorted descending by the actionable queries, so larger numbers surface
            // first.
            ps.setInt(5, priority)
            ps.setString(6, refId)
            ps.setString(7, summary)
            ps.setNullableString(8, detail)
            // Stored as 1 or 0; the readers treat only 1 as true and the actionable queries filter
            // on = 1.
            ps.setInt(9, if (requiresUserAction) 1 else 0)
            ps.setString(10, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Setting resolved_at removes the item from actionableActivity and
     * actionableActivityForConversations; returns 0 when the id is unknown.
     */
    fun resolveActivityItem(id: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE activity_item SET resolved_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, Clock.System.now().toString())
            ps.setString(2, id)
            ps.executeUpdate()
        }
    }

    /**
     * Newest items first, capped at limit (default 50); unlike actionableActivityForConversations,
     * no range check is applied to limit here.
     */
    fun activityForConversation(conversationId: String, limit: Int = 50): List<ActivityItemDto> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT * FROM activity_item WHERE conversation_id = ? ORDER BY occurred_at DESC LIMIT ?",
            ).use { ps ->
                ps.setString(1, conversationId)
                ps.setInt(2, limit)
                ps.executeQuery().use { rs -> readActivity(rs) }
            }
        }

    /**
     * Covers all conversations: unresolved items needing user action, highest priority first, then
     * newest.
     */
    fun actionableActivity(limit: Int = 100): List<ActivityItemDto> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT * FROM activity_item WHERE requires_user_action = 1 AND resolved_at IS NULL
               ORDER BY priority DESC, occurred_at DESC LIMIT ?""",
        ).use { ps ->
            ps.setInt(1, limit)
            ps.executeQuery().use { rs -> readActivity(rs) }
        }
    }

    fun actionableActivityForConversations(
        conversationIds: Set<String>,
        limit: Int = 100,
    ): List<ActivityItemDto> {
        // Throws IllegalArgumentException for a limit outside 1..100, e.g. 0 or 150.
        require(limit in 1..100)
        // Returns early so no statement is built with an empty IN () list.
        if (conversationIds.isEmpty()) return emptyList()
        // Ids are sorted and split into chunks of 500, so each statement has a bounded number of
        // placeholders. Each chunk returns up to limit rows; for example 1200 ids give chunks of
        // 500, 500 and 200, three queries and at most 300 rows, which the in-memory sort then
        // reorders by priority, occurredAt and id before take keeps the global top limit.
        return conversationIds.sorted().chunked(500).flatMap { chunk ->
            db.withConnection { c ->
                c.prepareStatement(
                    """SELECT * FROM activity_item WHERE requires_user_action = 1 AND resolved_at IS NULL
                       AND conversation_id IN (${chunk.joinToString(",") { "?" }})
                       ORDER BY priority DESC, occurred_at DESC, id LIMIT ?""".trimIndent(),
                ).use { ps ->
                    chunk.forEachIndexed { index, id -> ps.setString(index + 1, id) }
                    // The limit placeholder comes right after the chunk's ids; with 3 ids they
                    // bind at 1 to 3 and limit at 4.
                    ps.setInt(chunk.size + 1, limit)
                    ps.executeQuery().use { rs -> readActivity(rs) }
                }
            }
        }
            .sortedWith(compareByDescending<ActivityItemDto> { it.priority }.thenByDescending { it.occurredAt.toString() }.thenBy { it.id })
            .take(limit)
    }

    /**
     * Unlike the other readers, kind is decoded without a fallback, so a kind string that is not
     * an ActivityKindDto name throws IllegalArgumentException and fails the whole read.
     */
    private fun readActivity(rs: ResultSet): List<ActivityItemDto> = buildList {
        while (rs.next()) add(
            ActivityItemDto(
                id = rs.getString("id"),
                conversationId = rs.getString("conversation_id"),
                instructionId = rs.getString("instruction_id"),
                kind = ActivityKindDto.valueOf(rs.getString("kind")),
                priority = rs.getInt("priority"),
                refId = rs.getString("ref_id"),
                summary = rs.getString("summary"),
                detail = rs.getString("detail"),
                requiresUserAction = rs.getInt("requires_user_action") == 1,
                occurredAt = Instant.parse(rs.getString("occurred_at")),
                resolvedAt = rs.getString("resolved_at")?.let { Instant.parse(it) },
            ),
        )
    }

    // ── Reassignment history ──────────────────────────────────────────────

    fun recordReassignment(
        agentRunId: String,
        fromAgentId: String,
        toAgentId: String,
        reason: String,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO reassignment_history(id, agent_run_id, from_agent_id, to_agent_id, reason, occurred_at) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "rh-${UUID.randomUUID()}")
            // The id is generated here as "rh-" plus a random UUID, so callers supply none.
            ps.setString(2, agentRunId)
            ps.setString(3, fromAgentId)
            ps.setString(4, toAgentId)
            ps.setString(5, reason)
            ps.setString(6, Clock.System.now().toString())
            // Returns the update count, 1 when the row is inserted.
            ps.executeUpdate()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun decodeStringList(blob: String): List<String> =
        runCatching { json.decodeFromString<List<String>>(blob) }.getOrDefault(emptyList())

    /**
     * Binds a typed SQL NULL (VARCHAR) for null values and the string otherwise, letting nullable
     * Kotlin values map directly to nullable columns.
     */
    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, Types.VARCHAR) else setString(index, value)
    }
}
