/*
 * Stores and reads a tenant-scoped knowledge base in relational tables: notes, decisions, lessons,
 * contradictions, relationships, retrieval receipts, protocol violations, evolution proposals,
 * corrections, access scopes and source-ingestion records. Most record types are written as a few
 * plain columns used for filtering plus the whole object encoded as JSON. They are read back by
 * decoding only that JSON, so the JSON is what the returned object reflects. Every statement
 * filters or keys on tenant_id, and each method opens its own connection through the database
 * wrapper, so calls share nothing but the Json configuration. Access scopes and ingestion records
 * instead map their fields to separate columns.
 */
package app.host.persistence

import app.shared.domain.ContradictionRecord
import app.shared.domain.DecisionRecord
import app.shared.domain.ExecutiveAccessScope
import app.shared.domain.ExecutiveMandate
import app.shared.domain.KnowledgeCorrection
import app.shared.domain.KnowledgeEvolutionProposal
import app.shared.domain.KnowledgeNote
import app.shared.domain.KnowledgeRelationship
import app.shared.domain.LessonRecord
import app.shared.domain.NoteDataScope
import app.shared.domain.ProtocolViolationRecord
import app.shared.domain.RetrievalReceipt
import app.shared.domain.SourceClassification
import app.shared.domain.SourceIngestAuthority
import app.shared.domain.SourceIngestionRecord

import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Each method runs one statement inside db.withConnection and closes its statement and result set
 * with use, so a caller gets a fully built value or list and never holds an open cursor. Insert
 * and update methods return the executeUpdate count: an update whose tenant and id match no row
 * returns 0 rather than failing.
 */
class KnowledgeBrainRepository(private val db: Database) {
    /**
     * Shared by every encode and decode in this class, so a change here alters the stored format
     * of all JSON columns at once.
     */
    private val json = Json {
        // Writes properties even when they equal their declared defaults, so the stored JSON
        // carries every value explicitly rather than relying on the defaults at read time.
        encodeDefaults = true
        // Lets rows whose JSON contains properties the current classes no longer declare still
        // decode; without it such a row would make the load throw.
        ignoreUnknownKeys = true
    }

    // =========================================================================
    // KNOWLEDGE NOTE OPERATIONS
    // =========================================================================

    fun insertNote(note: KnowledgeNote): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_note(note_id, tenant_id, knowledge_type, status, authoritative,
               freshness, version, updated_at, note_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, note.noteId)
            // The tenant is taken from the note itself here, while most other insert methods take
            // it as a separate argument.
            ps.setString(2, note.tenantId)
            ps.setString(3, note.knowledgeType.name)
            ps.setString(4, note.status.name)
            ps.setString(5, note.authoritativeStatus.name)
            ps.setString(6, note.freshnessState.name)
            ps.setInt(7, note.version)
            ps.setString(8, note.updatedAt.toString())
            // The enum columns above duplicate values that also live inside this JSON; both come
            // from the same note object, so filters on the columns agree with what loadNote
            // returns.
            ps.setString(9, json.encodeToString(KnowledgeNote.serializer(), note))
            ps.executeUpdate()
        }
    }

    /**
     * Rewrites the filter columns and the JSON for the row keyed by the note's own tenant and id.
     * knowledge_type is not in the SET list, so that column keeps the value written by insertNote.
     * Returns 0 when no such row exists. No version comparison is made, so the stored row is
     * replaced whatever version it held.
     */
    fun updateNote(note: KnowledgeNote): Int = db.withConnection { c ->
        c.prepareStatement("""UPDATE company_note SET status = ?, authoritative = ?, freshness = ?, version = ?,
               updated_at = ?, note_json = ? WHERE tenant_id = ? AND note_id = ?""").use { ps ->
            ps.setString(1, note.status.name)
            ps.setString(2, note.authoritativeStatus.name)
            ps.setString(3, note.freshnessState.name)
            ps.setInt(4, note.version)
            ps.setString(5, note.updatedAt.toString())
            ps.setString(6, json.encodeToString(KnowledgeNote.serializer(), note))
            ps.setString(7, note.tenantId)
            ps.setString(8, note.noteId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches. The result set is advanced only once, so if several rows
     * share the tenant and note id, only the first one the database returns is decoded.
     */
    fun loadNote(tenantId: String, noteId: String): KnowledgeNote? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT note_json FROM company_note WHERE tenant_id = ? AND note_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, noteId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(KnowledgeNote.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Returns every note of the tenant in the order the database yields rows, since there is no
     * ORDER BY; an unknown tenant gives an empty list.
     */
    fun loadAllNotes(tenantId: String): List<KnowledgeNote> = db.withConnection { c ->
        c.prepareStatement("SELECT note_json FROM company_note WHERE tenant_id = ?").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    // A single row whose JSON fails to decode aborts the whole load with an
                    // exception rather than being skipped.
                    while (rs.next()) add(json.decodeFromString(KnowledgeNote.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // DECISION OPERATIONS
    // =========================================================================

    fun insertDecision(tenantId: String, decision: DecisionRecord, state: String): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_decision(decision_id, tenant_id, state, owner, created_at, decision_json)
               VALUES(?, ?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, decision.decisionId)
            // The decision's state is passed in beside the record and written only to the state
            // column, not taken from the record. The loaders below decode decision_json alone, so
            // they do not return this value.
            ps.setString(2, tenantId)
            ps.setString(3, state)
            ps.setString(4, decision.owner)
            // The created_at column is filled from the decision's effectiveDate, as ISO-8601 text
            // from Instant.toString.
            ps.setString(5, decision.effectiveDate.toString())
            ps.setString(6, json.encodeToString(DecisionRecord.serializer(), decision))
            ps.executeUpdate()
        }
    }

    /**
     * Replaces the state column and the JSON for the tenant's decision with the same id; owner and
     * created_at stay as inserted. Returns 0 if the decision was never inserted for this tenant.
     */
    fun updateDecision(tenantId: String, decision: DecisionRecord, state: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE company_decision SET state = ?, decision_json = ? WHERE tenant_id = ? AND decision_id = ?"
        ).use { ps ->
            ps.setString(1, state)
            ps.setString(2, json.encodeToString(DecisionRecord.serializer(), decision))
            ps.setString(3, tenantId)
            ps.setString(4, decision.decisionId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the tenant has no decision with this id; otherwise the first matching
     * row's JSON is decoded.
     */
    fun loadDecision(tenantId: String, decisionId: String): DecisionRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT decision_json FROM company_decision WHERE tenant_id = ? AND decision_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, decisionId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(DecisionRecord.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Lists all decisions of the tenant, unordered, decoded from their JSON; the state column is
     * neither consulted nor returned.
     */
    fun loadAllDecisions(tenantId: String): List<DecisionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT decision_json FROM company_decision WHERE tenant_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(DecisionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // LESSON OPERATIONS
    // =========================================================================

    fun insertLesson(tenantId: String, lesson: LessonRecord): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_lesson(lesson_id, tenant_id, review_status, created_at, lesson_json)
               VALUES(?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, lesson.lessonId)
            // review_status is stored from the enum's name, so a filter on that column must use
            // the constant's exact name.
            ps.setString(2, tenantId)
            ps.setString(3, lesson.reviewStatus.name)
            ps.setString(4, lesson.createdAt.toString())
            ps.setString(5, json.encodeToString(LessonRecord.serializer(), lesson))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for a missing lesson. Lessons have no update method in this class, so a stored
     * lesson is only ever inserted and read here.
     */
    fun loadLesson(tenantId: String, lessonId: String): LessonRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT lesson_json FROM company_lesson WHERE tenant_id = ? AND lesson_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, lessonId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(LessonRecord.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Lists the tenant's lessons in database order; empty when none are stored.
     */
    fun loadAllLessons(tenantId: String): List<LessonRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT lesson_json FROM company_lesson WHERE tenant_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(LessonRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // CONTRADICTION OPERATIONS
    // =========================================================================

    fun insertContradiction(tenantId: String, rec: ContradictionRecord): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_contradiction(contradiction_id, tenant_id, resolution_status, severity,
               created_at, contradiction_json) VALUES(?, ?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, rec.contradictionId)
            // The tenant is a separate argument and is not checked against anything carried inside
            // the record.
            ps.setString(2, tenantId)
            ps.setString(3, rec.resolutionStatus.name)
            ps.setString(4, rec.severity.name)
            // created_at gets the record's timestamp as ISO-8601 text.
            ps.setString(5, rec.timestamp.toString())
            ps.setString(6, json.encodeToString(ContradictionRecord.serializer(), rec))
            ps.executeUpdate()
        }
    }

    /**
     * Updates only resolution_status and the JSON, keyed by tenant and contradiction id; severity
     * and created_at keep their inserted values. Returns 0 when no matching row exists.
     */
    fun updateContradiction(tenantId: String, rec: ContradictionRecord): Int = db.withConnection { c ->
        c.prepareStatement("""UPDATE company_contradiction SET resolution_status = ?, contradiction_json = ?
               WHERE tenant_id = ? AND contradiction_id = ?""").use { ps ->
            ps.setString(1, rec.resolutionStatus.name)
            ps.setString(2, json.encodeToString(ContradictionRecord.serializer(), rec))
            ps.setString(3, tenantId)
            ps.setString(4, rec.contradictionId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when absent; otherwise the first matching row is decoded from its JSON.
     */
    fun loadContradiction(tenantId: String, id: String): ContradictionRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT contradiction_json FROM company_contradiction WHERE tenant_id = ? AND contradiction_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, id)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(ContradictionRecord.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Returns every contradiction of the tenant whatever its resolution status;
     * loadOpenContradictions narrows this to one status.
     */
    fun loadAllContradictions(tenantId: String): List<ContradictionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT contradiction_json FROM company_contradiction WHERE tenant_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ContradictionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Filters on the resolution_status column rather than on decoded JSON, so it relies on
     * insertContradiction and updateContradiction keeping that column in step with the record.
     */
    fun loadOpenContradictions(tenantId: String): List<ContradictionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT contradiction_json FROM company_contradiction WHERE tenant_id = ? AND resolution_status = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            // The column holds the enum name, so this literal matches only records whose
            // resolutionStatus name is exactly OPEN; a renamed constant would make this method
            // return an empty list.
            ps.setString(2, "OPEN")
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ContradictionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // RELATIONSHIP OPERATIONS
    // =========================================================================

    fun insertRelationship(tenantId: String, rel: KnowledgeRelationship): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_knowledge_relationship(relationship_id, tenant_id, from_note_id, to_note_id,
               relation_type, created_at, relationship_json) VALUES(?, ?, ?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, rel.relationshipId)
            // Relationships are directed: from_note_id and to_note_id are stored separately so
            // either end can be searched.
            ps.setString(2, tenantId)
            ps.setString(3, rel.fromNoteId)
            ps.setString(4, rel.toNoteId)
            ps.setString(5, rel.relationType.name)
            ps.setString(6, rel.createdAt.toString())
            ps.setString(7, json.encodeToString(KnowledgeRelationship.serializer(), rel))
            ps.executeUpdate()
        }
    }

    /**
     * Finds relationships in which the note appears at either end, so callers get both outgoing
     * and incoming links in one list. A relationship from a note to itself meets both conditions
     * but is still a single row, so it appears once.
     */
    fun loadRelationshipsFor(tenantId: String, noteId: String): List<KnowledgeRelationship> = db.withConnection { c ->
        c.prepareStatement("""SELECT relationship_json FROM company_knowledge_relationship
               WHERE tenant_id = ? AND (from_note_id = ? OR to_note_id = ?)""").use { ps ->
            ps.setString(1, tenantId)
            // The same note id fills both the from and the to placeholder of the OR condition.
            ps.setString(2, noteId)
            ps.setString(3, noteId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(KnowledgeRelationship.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // RETRIEVAL RECEIPT OPERATIONS
    // =========================================================================

    fun insertReceipt(tenantId: String, receipt: RetrievalReceipt): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_retrieval_receipt(receipt_id, tenant_id, executive_id, created_at, receipt_json)
               VALUES(?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, receipt.receiptId)
            // executive_id is kept as a column so receipts can be filtered by who retrieved them
            // without decoding the JSON.
            ps.setString(2, tenantId)
            ps.setString(3, receipt.executiveId)
            ps.setString(4, receipt.timestamp.toString())
            ps.setString(5, json.encodeToString(RetrievalReceipt.serializer(), receipt))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the tenant has no receipt with this id; receipts have no update method in
     * this class.
     */
    fun loadReceipt(tenantId: String, receiptId: String): RetrievalReceipt? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT receipt_json FROM company_retrieval_receipt WHERE tenant_id = ? AND receipt_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, receiptId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(RetrievalReceipt.serializer(), rs.getString(1))
            }
        }
    }

    // =========================================================================
    // PROTOCOL VIOLATION OPERATIONS
    // =========================================================================

    fun insertViolation(tenantId: String, rec: ProtocolViolationRecord): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_protocol_violation(violation_id, tenant_id, executive_id, created_at, violation_json)
               VALUES(?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, rec.violationId)
            // Violations, like receipts, are only inserted and loaded here, never updated.
            ps.setString(2, tenantId)
            ps.setString(3, rec.executiveId)
            ps.setString(4, rec.timestamp.toString())
            ps.setString(5, json.encodeToString(ProtocolViolationRecord.serializer(), rec))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for an unknown id or for a violation stored under another tenant, since the
     * tenant is part of the filter.
     */
    fun loadViolation(tenantId: String, id: String): ProtocolViolationRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT violation_json FROM company_protocol_violation WHERE tenant_id = ? AND violation_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, id)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(ProtocolViolationRecord.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Lists all the tenant's violations in database order, not sorted by time.
     */
    fun loadAllViolations(tenantId: String): List<ProtocolViolationRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT violation_json FROM company_protocol_violation WHERE tenant_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ProtocolViolationRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // EVOLUTION PROPOSAL OPERATIONS
    // =========================================================================

    fun insertProposal(tenantId: String, proposal: KnowledgeEvolutionProposal): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_evolution_proposal(proposal_id, tenant_id, state, created_at, proposal_json)
               VALUES(?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, proposal.proposalId)
            // The proposal's state name goes to its own column so proposals can be found by state,
            // while the full proposal stays in the JSON.
            ps.setString(2, tenantId)
            ps.setString(3, proposal.state.name)
            ps.setString(4, proposal.createdAt.toString())
            ps.setString(5, json.encodeToString(KnowledgeEvolutionProposal.serializer(), proposal))
            ps.executeUpdate()
        }
    }

    /**
     * Rewrites state and JSON for the tenant's proposal with the same id; created_at is left as
     * inserted. Returns 0 if no such row exists, and no check is made on the previous state.
     */
    fun updateProposal(tenantId: String, proposal: KnowledgeEvolutionProposal): Int = db.withConnection { c ->
        c.prepareStatement("""UPDATE company_evolution_proposal SET state = ?, proposal_json = ?
               WHERE tenant_id = ? AND proposal_id = ?""").use { ps ->
            ps.setString(1, proposal.state.name)
            ps.setString(2, json.encodeToString(KnowledgeEvolutionProposal.serializer(), proposal))
            ps.setString(3, tenantId)
            ps.setString(4, proposal.proposalId)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for a missing proposal; otherwise the first matching row's JSON is decoded.
     */
    fun loadProposal(tenantId: String, id: String): KnowledgeEvolutionProposal? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT proposal_json FROM company_evolution_proposal WHERE tenant_id = ? AND proposal_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, id)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(KnowledgeEvolutionProposal.serializer(), rs.getString(1))
            }
        }
    }

    // =========================================================================
    // CORRECTION OPERATIONS
    // =========================================================================

    fun insertCorrection(tenantId: String, correction: KnowledgeCorrection): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO company_knowledge_correction(correction_id, tenant_id, note_id, correction_type,
               source_authority, corrected_by, corrected_at, correction_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, correction.correctionId)
            // A correction is linked to its note only through note_id; nothing here confirms that
            // the note exists.
            ps.setString(2, tenantId)
            ps.setString(3, correction.noteId)
            ps.setString(4, correction.correctionType.name)
            ps.setString(5, correction.sourceAuthority.name)
            ps.setString(6, correction.correctedBy)
            ps.setString(7, correction.correctedAt.toString())
            ps.setString(8, json.encodeToString(KnowledgeCorrection.serializer(), correction))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the note's corrections sorted ascending by the stored corrected_at text. A note with
     * no corrections gives an empty list.
     */
    fun loadCorrectionsForNote(tenantId: String, noteId: String): List<KnowledgeCorrection> = db.withConnection { c ->
        c.prepareStatement("""SELECT correction_json FROM company_knowledge_correction
               WHERE tenant_id = ? AND note_id = ? ORDER BY corrected_at ASC""").use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, noteId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(KnowledgeCorrection.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // =========================================================================
    // ACCESS SCOPE OPERATIONS
    // =========================================================================

    fun upsertAccessScope(scope: ExecutiveAccessScope): Int = db.withConnection { c ->
        val sql = when (db.hostDialect) {
            // The SQL text is chosen per dialect, but both versions take the same four parameters
            // in the same order, so the binding below is shared. The when is used as an
            // expression, so it must cover every Dialect value. The SQLite ON CONFLICT clause
            // needs a unique key on tenant_id and executive_id; when that pair already exists,
            // mandate and data_scopes are overwritten from the excluded row.
            Dialect.SQLITE -> """INSERT INTO company_executive_access_scope(tenant_id, executive_id, mandate, data_scopes)
                   VALUES(?, ?, ?, ?)
                   ON CONFLICT(tenant_id, executive_id) DO UPDATE SET
                   mandate = excluded.mandate,
                   data_scopes = excluded.data_scopes"""
            // WITH (HOLDLOCK) keeps the matched key range locked for the whole statement. Two
            // concurrent upserts of the same tenant and executive therefore cannot both take the
            // NOT MATCHED branch and insert two rows. T-SQL requires the closing semicolon after
            // MERGE.
            Dialect.HOSTED_TSQL -> """MERGE company_executive_access_scope WITH (HOLDLOCK) AS target
                   USING (SELECT ? AS tenant_id, ? AS executive_id, ? AS mandate, ? AS data_scopes) AS source
                   ON target.tenant_id = source.tenant_id AND target.executive_id = source.executive_id
                   WHEN MATCHED THEN UPDATE SET
                     mandate = source.mandate,
                     data_scopes = source.data_scopes
                   WHEN NOT MATCHED THEN INSERT(tenant_id, executive_id, mandate, data_scopes)
                   VALUES(source.tenant_id, source.executive_id, source.mandate, source.data_scopes);"""
        }
        // Parameters 1 to 4 feed tenant, executive, mandate and scopes in both dialects' SQL, so
        // any new column must be added to both texts at the same position.
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, scope.tenantId)
            ps.setString(2, scope.executiveId)
            ps.setString(3, scope.mandate.name)
            // The set of data scopes is stored as a JSON array. loadAccessScope decodes it with
            // the same set serializer, so the two must change together.
            ps.setString(4, json.encodeToString(SetSerializer(NoteDataScope.serializer()), scope.dataScopes))
            ps.executeUpdate()
        }
    }

    /**
     * Rebuilds the scope from its two stored columns plus the arguments, since tenant and
     * executive are not read back. Returns null when no row exists.
     */
    fun loadAccessScope(tenantId: String, executiveId: String): ExecutiveAccessScope? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT mandate, data_scopes FROM company_executive_access_scope WHERE tenant_id = ? AND executive_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, executiveId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else {
                    // ExecutiveMandate.valueOf throws IllegalArgumentException if the stored
                    // mandate name is not a current constant, and a malformed data_scopes string
                    // makes the decode throw.
                    ExecutiveAccessScope(
                        tenantId = tenantId,
                        executiveId = executiveId,
                        mandate = ExecutiveMandate.valueOf(rs.getString(1)),
                        dataScopes = json.decodeFromString(SetSerializer(NoteDataScope.serializer()), rs.getString(2))
                    )
                }
            }
        }
    }

    // =========================================================================
    // SOURCE INGESTION OPERATIONS
    // =========================================================================

    fun ingestSource(record: SourceIngestionRecord): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO company_source_ingestion(tenant_id, ingestion_id, source_uri, ingested_at,
               authority, classification, content_hash, resulting_note_id, lineage)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, record.tenantId)
            // Unlike the other record types, ingestion records have no JSON blob: each field has
            // its own column, and the finders rebuild the record from them.
            ps.setString(2, record.ingestionId)
            ps.setString(3, record.sourceUri)
            ps.setString(4, record.ingestedAt.toString())
            ps.setString(5, record.authority.name)
            ps.setString(6, record.classification.name)
            ps.setString(7, record.contentHash)
            ps.setString(8, record.resultingNoteId)
            // lineage, a list of strings, is the only field stored as JSON, as an array such as
            // ["a","b"].
            ps.setString(9, json.encodeToString(ListSerializer(String.serializer()), record.lineage))
            // Returns true when the driver reports at least one inserted row.
            ps.executeUpdate() > 0
        }
    }

    /**
     * Return the source ingestion record whose [SourceIngestionRecord.contentHash]
     * matches the supplied [contentHash] for [tenantId], or null if no such row
     * exists.
     */
    fun findIngestionByHash(tenantId: String, contentHash: String): SourceIngestionRecord? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT ingestion_id, source_uri, ingested_at, authority, classification, resulting_note_id, lineage
               FROM company_source_ingestion WHERE tenant_id = ? AND content_hash = ?"""
        ).use { ps ->
            ps.setString(1, tenantId)
            // There is no ORDER BY, so if several ingestions of the tenant share the hash, which
            // one is returned is up to the database. content_hash is not selected; the record's
            // contentHash is filled from the argument.
            ps.setString(2, contentHash)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else {
                    // Instant.parse reads back the ISO-8601 text written by ingestSource, and both
                    // valueOf calls throw if a stored enum name no longer matches a constant.
                    SourceIngestionRecord(
                        tenantId = tenantId,
                        ingestionId = rs.getString(1),
                        sourceUri = rs.getString(2),
                        ingestedAt = Instant.parse(rs.getString(3)),
                        authority = SourceIngestAuthority.valueOf(rs.getString(4)),
                        classification = SourceClassification.valueOf(rs.getString(5)),
                        contentHash = contentHash,
                        resultingNoteId = rs.getString(6),
                        lineage = json.decodeFromString(
                            ListSerializer(String.serializer()),
                            rs.getString(7),
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the most recent source-ingestion record that produced [noteId], or null
     * if no such record exists.
     */
    fun findIngestionForNote(tenantId: String, noteId: String): SourceIngestionRecord? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT ingestion_id, source_uri, ingested_at, authority, classification, content_hash, lineage
               FROM company_source_ingestion
               WHERE tenant_id = ? AND resulting_note_id = ?
               ORDER BY ingested_at DESC"""
        ).use { ps ->
            ps.setString(1, tenantId)
            // resulting_note_id is the filter here, so the record's resultingNoteId is filled from
            // the argument instead of being read back.
            ps.setString(2, noteId)
            // Limits the result to one row after the descending sort, so the row with the greatest
            // ingested_at text wins. maxRows is a JDBC setting, so the SQL needs no
            // dialect-specific LIMIT or TOP syntax; it is set before executeQuery so it applies to
            // this query.
            ps.maxRows = 1
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else {
                    // Same column-to-field mapping as findIngestionByHash, except that
                    // content_hash is read from the row and the note id comes from the argument.
                    SourceIngestionRecord(
                        tenantId = tenantId,
                        ingestionId = rs.getString(1),
                        sourceUri = rs.getString(2),
                        ingestedAt = Instant.parse(rs.getString(3)),
                        authority = SourceIngestAuthority.valueOf(rs.getString(4)),
                        classification = SourceClassification.valueOf(rs.getString(5)),
                        contentHash = rs.getString(6),
                        resultingNoteId = noteId,
                        lineage = json.decodeFromString(
                            ListSerializer(String.serializer()),
                            rs.getString(7),
                        )
                    )
                }
            }
        }
    }

    /**
     * Atomically replaces a source-ingestion record's content hash only when the current
     * stored hash still matches [expectedHash].
     *
     * @return true if exactly one row was updated to [replacementHash],
     *         false if the row is absent or carries a different hash.
     */
    fun replaceIngestionContentHash(
        tenantId: String,
        ingestionId: String,
        expectedHash: String,
        replacementHash: String,
    ): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE company_source_ingestion
               SET content_hash = ?
               WHERE tenant_id = ? AND ingestion_id = ? AND content_hash = ?"""
        ).use { ps ->
            ps.setString(1, replacementHash)
            // Putting the expected hash in the WHERE clause makes the check and the write one
            // statement, so the hash cannot change between them. Example: with h1 stored, expected
            // h1 and replacement h2 update one row and return true; repeating the call with
            // expected h1 then matches nothing and returns false. If replacementHash equals
            // expectedHash, the row still matches and the call returns true.
            ps.setString(2, tenantId)
            ps.setString(3, ingestionId)
            ps.setString(4, expectedHash)
            ps.executeUpdate() == 1 // exactly this row was transitioned by our call
        }
    }
}
