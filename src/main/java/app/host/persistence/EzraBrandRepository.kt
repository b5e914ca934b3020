/*
 * Persists the brand-governance domain objects in SQL tables, writing for each record a set of
 * indexed columns plus the whole object serialized to JSON with the shared json instance. Almost
 * every read decodes only the JSON column, so the columns serve filtering and ordering while the
 * JSON is what comes back. The reuse matrix is the exception: it is rebuilt from its stored
 * capability list. Claims, terminology, content, reviews, domain approvals, risks, AI content and
 * both objective kinds are upserted on their id key, and several of these tables raise a version
 * column on each update. Decisions, lessons, reuse matrices and drift rows are plain inserts. Each
 * write returns the timestamp string it stored, parsed back to an Instant, and loadRestartState
 * gathers the list readers into one EzraRestartState.
 */
package app.host.persistence

import app.shared.domain.AiContentRecord
import app.shared.domain.BrandClaim
import app.shared.domain.BrandReview
import app.shared.domain.BrandReviewFinding
import app.shared.domain.BrandReviewSeverity
import app.shared.domain.BrandReviewState
import app.shared.domain.BrandRiskRecord
import app.shared.domain.BrandRiskStatus
import app.shared.domain.ClaimDomain
import app.shared.domain.ClaimState
import app.shared.domain.ContentItem
import app.shared.domain.ContentLifecycleState
import app.shared.domain.ContentSafetyStatus
import app.shared.domain.DomainApprovalRequest
import app.shared.domain.EzraCapabilityReuse
import app.shared.domain.EzraDecisionRecord
import app.shared.domain.EzraLessonRecord
import app.shared.domain.EzraObjective
import app.shared.domain.EzraRealObjective
import app.shared.domain.EzraReuseMatrix
import app.shared.domain.HumanApprovalState
import app.shared.domain.TerminologyDrift
import app.shared.domain.TerminologyRecord
import app.shared.domain.legalContentTransitions
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Ezra brand-governance persistence.
 *
 * Stores each record as JSON alongside indexed columns.
 */
public class EzraBrandRepository(private val db: Database) {

    /**
     * Shared by every encode and decode here. encodeDefaults writes properties still at their
     * default values into each stored JSON column. ignoreUnknownKeys lets a row decode when its
     * JSON holds keys the current class does not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * Serializer for plain string lists, used for the evidence, terminology-reference, synonym,
     * claim-ref, approval-ref, risk and context columns.
     */
    private val stringList = ListSerializer(String.serializer())
    /**
     * Encodes a review's findings into findings_json. The row's open_findings count is computed
     * separately from the same list.
     */
    private val findingList = ListSerializer(BrandReviewFinding.serializer())
    /**
     * Writes and reads the reuse matrix's capability list, which is the only part of a matrix this
     * repository stores as JSON.
     */
    private val reuseList = ListSerializer(EzraCapabilityReuse.serializer())

    /**
     * Exposes the same configured instance, so callers that encode or decode these records
     * elsewhere get identical settings.
     */
    public fun json(): Json = json

    // ---- BrandClaim (column-mapped) ------------------------------------------

    public fun upsertClaim(claim: BrandClaim): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Inserts a claim or, when a row with the same claim_id exists, overwrites every column
        // except claim_id, created_at, trace_id and correlation_id, which keep their first-written
        // values. The ON CONFLICT(claim_id) target means claim_id is unique, so each claim id has
        // at most one row.
        c.prepareStatement(
            """INSERT INTO ezra_brand_claim(
                 claim_id, claim_type, claim_domain, claim_text, audience, channel,
                 capability_id, owner, evidence_refs_json, claimed_maturity,
                 actual_maturity, environment, qualification, terminology_refs_json,
                 rights_state, state, rejection_reason, approved_by, approved_at,
                 review_date, supersedes, version, superseded_by, created_at, updated_at,
                 trace_id, correlation_id, claim_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(claim_id) DO UPDATE SET
                 claim_type=excluded.claim_type, claim_domain=excluded.claim_domain,
                 claim_text=excluded.claim_text, audience=excluded.audience,
                 channel=excluded.channel, capability_id=excluded.capability_id,
                 owner=excluded.owner, evidence_refs_json=excluded.evidence_refs_json,
                 claimed_maturity=excluded.claimed_maturity,
                 actual_maturity=excluded.actual_maturity, environment=excluded.environment,
                 qualification=excluded.qualification,
                 terminology_refs_json=excluded.terminology_refs_json,
                 rights_state=excluded.rights_state, state=excluded.state,
                 rejection_reason=excluded.rejection_reason, approved_by=excluded.approved_by,
                 approved_at=excluded.approved_at, review_date=excluded.review_date,
                 supersedes=excluded.supersedes,
                 version=ezra_brand_claim.version+1, superseded_by=excluded.superseded_by,
                 updated_at=excluded.updated_at, claim_json=excluded.claim_json
            """
        ).use { ps ->
            ps.setString(1, claim.claimId); ps.setString(2, claim.claimType.name)
            // Enum fields are stored by name, so renaming an enum constant changes what these
            // columns hold and what the state filter in listClaims matches.
            ps.setString(3, claim.domain.name); ps.setString(4, claim.claimText)
            ps.setString(5, claim.audience); ps.setString(6, claim.channel)
            ps.setString(7, claim.capabilityId); ps.setString(8, claim.owner)
            // List fields go into their own JSON-array columns as well as inside claim_json. Reads
            // never decode these columns, only claim_json.
            ps.setString(9, json.encodeToString(stringList, claim.evidenceRefs))
            ps.setString(10, claim.claimedMaturity.name); ps.setString(11, claim.actualMaturity.name)
            ps.setString(12, claim.environment); ps.setString(13, claim.qualification)
            ps.setString(14, json.encodeToString(stringList, claim.terminologyRefs))
            ps.setString(15, claim.rightsState.name); ps.setString(16, claim.state.name)
            ps.setString(17, claim.rejectionReason); ps.setString(18, claim.approvedBy)
            // Nullable instants are bound as null, so unset approval and review dates stay SQL
            // NULL rather than a text value.
            ps.setString(19, claim.approvedAt?.toString()); ps.setString(20, claim.reviewDate?.toString())
            // Only the insert uses this 1. On conflict the SQL ignores it and stores the old
            // version plus one, so a third upsert of the same claim_id leaves version 3.
            ps.setString(21, claim.supersedes); ps.setInt(22, 1)
            // A non-null supersededBy hides this claim from loadClaim, listClaims and claimCount,
            // which all filter on superseded_by IS NULL.
            ps.setString(23, claim.supersededBy); ps.setString(24, claim.createdAt.toString())
            // updated_at gets the wall-clock time captured at the start of the call, the same
            // string the method returns.
            ps.setString(25, now); ps.setString(26, claim.traceId)
            ps.setString(27, claim.correlationId)
            // claim_json holds the full object and is the only column the readers decode, so it
            // must stay in step with the indexed columns bound above.
            ps.setString(28, json.encodeToString(BrandClaim.serializer(), claim))
            ps.executeUpdate()
        }
        // Parsing the stored string back yields exactly the Instant written to updated_at.
        Instant.parse(now)
    }

    /** Newest version of a claim_id (superseded rows excluded). */
    public fun loadClaim(claimId: String): BrandClaim? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT claim_json FROM ezra_brand_claim WHERE claim_id = ? AND superseded_by IS NULL",
        ).use { ps ->
            ps.setString(1, claimId)
            // Because claim_id is unique, at most one row matches. If that row has superseded_by
            // set, the query finds nothing and the method returns null.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(BrandClaim.serializer(), rs.getString("claim_json")) else null
            }
        }
    }

    /**
     * A null state lists every current claim. A given state adds a WHERE clause on the
     * name-encoded state column. Both variants sort by the created_at text.
     */
    public fun listClaims(state: ClaimState? = null): List<BrandClaim> = db.withConnection { c ->
        val sql = if (state != null)
            "SELECT claim_json FROM ezra_brand_claim WHERE state = ? AND superseded_by IS NULL ORDER BY created_at"
        else "SELECT claim_json FROM ezra_brand_claim WHERE superseded_by IS NULL ORDER BY created_at"
        // Only the filtered SQL has a placeholder, so the parameter is bound just in that branch.
        c.prepareStatement(sql).use { ps ->
            if (state != null) ps.setString(1, state.name)
            // Rows are decoded one by one into a list, and an empty result yields an empty list.
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(BrandClaim.serializer(), rs.getString("claim_json"))) }
            }
        }
    }

    // ---- TerminologyRecord ---------------------------------------------------

    public fun upsertTerminology(record: TerminologyRecord): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Inserts a term or updates the row with the same term_id. The update leaves term_id,
        // domain and created_at as first written. It raises the stored version by one instead of
        // taking record.version.
        c.prepareStatement(
            """INSERT INTO ezra_terminology(
                 term_id, canonical_term, domain, definition, usage_guidance,
                 deprecated_aliases_json, first_used_date, last_reviewed_date, status,
                 version, superseded_by, created_at, updated_at, term_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(term_id) DO UPDATE SET
                 canonical_term=excluded.canonical_term, definition=excluded.definition,
                 usage_guidance=excluded.usage_guidance,
                 deprecated_aliases_json=excluded.deprecated_aliases_json,
                 first_used_date=excluded.first_used_date,
                 last_reviewed_date=excluded.last_reviewed_date, status=excluded.status,
                 version=ezra_terminology.version+1, superseded_by=excluded.superseded_by,
                 updated_at=excluded.updated_at,
                 term_json=excluded.term_json
            """
        ).use { ps ->
            ps.setString(1, record.termId); ps.setString(2, record.preferredTerm)
            ps.setString(3, record.audience); ps.setString(4, record.definition)
            // Prohibited alternatives are joined with a semicolon and space, so ["a", "b"] becomes
            // "a; b" and an empty list stores an empty string.
            ps.setString(5, record.prohibitedAlternatives.joinToString("; "))
            ps.setString(6, json.encodeToString(stringList, record.approvedSynonyms))
            ps.setString(7, record.effectiveDate.toString())
            ps.setString(8, record.reviewDate?.toString())
            // On first insert the stored version is record.version, for example 4. A later upsert
            // stores 5, whatever version the new record carries.
            ps.setString(9, record.authorityStatus.name); ps.setInt(10, record.version)
            // A non-null supersededBy removes the term from loadTerminology,
            // loadTerminologyByTerm, listTerminology and terminologyCount.
            ps.setString(11, record.supersededBy); ps.setString(12, record.createdAt.toString()); ps.setString(13, now)
            ps.setString(14, json.encodeToString(TerminologyRecord.serializer(), record))
            ps.executeUpdate()
        }
        // Returns the wall-clock time written to updated_at.
        Instant.parse(now)
    }

    /**
     * Returns the current record for termId, or null when the id is absent or its row carries a
     * superseded_by value.
     */
    public fun loadTerminology(termId: String): TerminologyRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT term_json FROM ezra_terminology WHERE term_id = ? AND superseded_by IS NULL",
        ).use { ps ->
            ps.setString(1, termId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(TerminologyRecord.serializer(), rs.getString("term_json")) else null
            }
        }
    }

    /** Includes superseded versions (history view). */
    public fun loadTerminologyHistory(termId: String): TerminologyRecord? = db.withConnection { c ->
        c.prepareStatement("SELECT term_json FROM ezra_terminology WHERE term_id = ?").use { ps ->
            ps.setString(1, termId)
            // Unlike loadTerminology, this applies no superseded_by filter. It returns the first
            // matching row decoded, or null.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(TerminologyRecord.serializer(), rs.getString("term_json")) else null
            }
        }
    }

    /** Look up a terminology entry by its preferred term. */
    public fun loadTerminologyByTerm(term: String): TerminologyRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT term_json FROM ezra_terminology WHERE canonical_term = ? AND superseded_by IS NULL",
        ).use { ps ->
            ps.setString(1, term)
            // Matches canonical_term exactly as stored, which is the preferredTerm from the last
            // upsert. When several current rows share that text, the first row the query yields is
            // decoded.
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(TerminologyRecord.serializer(), rs.getString("term_json")) else null
            }
        }
    }

    /**
     * Current terms only, sorted by the canonical_term text.
     */
    public fun listTerminology(): List<TerminologyRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT term_json FROM ezra_terminology WHERE superseded_by IS NULL ORDER BY canonical_term",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(TerminologyRecord.serializer(), rs.getString("term_json"))) }
            }
        }
    }

    // ---- TerminologyDrift ----------------------------------------------------

    public fun insertTerminologyDrift(drift: TerminologyDrift): Instant = db.withConnection { c ->
        val now = drift.detectedAt.toString()
        // Plain insert with no conflict handling, so each call adds a row. The timestamp written
        // and returned is the drift's own detectedAt, not the time of the call.
        c.prepareStatement(
            "INSERT INTO ezra_terminology_drift(drift_id, observed_term, expected_canonical, content_ref, detected_at, severity, drift_json) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, drift.driftId); ps.setString(2, drift.canonicalPreferredTerm)
            ps.setString(3, drift.canonicalPreferredTerm); ps.setString(4, drift.reconciliationRecord)
            // severity is derived from one flag: canonicalPreserved true stores LOW and false
            // stores HIGH.
            ps.setString(5, now); ps.setString(6, if (drift.canonicalPreserved) "LOW" else "HIGH")
            // drift_json is what listTerminologyDrift decodes. The indexed columns above are never
            // read back.
            ps.setString(7, json.encodeToString(TerminologyDrift.serializer(), drift))
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Every drift row in detected_at order, with no filter.
     */
    public fun listTerminologyDrift(): List<TerminologyDrift> = db.withConnection { c ->
        c.prepareStatement("SELECT drift_json FROM ezra_terminology_drift ORDER BY detected_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(TerminologyDrift.serializer(), rs.getString("drift_json"))) }
            }
        }
    }

    // ---- ContentItem ---------------------------------------------------------

    public fun upsertContent(item: ContentItem): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Inserts or updates a content row keyed by content_id. An update keeps content_id and
        // created_at and increments the stored version, as for claims.
        c.prepareStatement(
            """INSERT INTO ezra_content_item(
                 content_id, content_type, title, source_path, lifecycle_state, safety_status,
                 ai_generated, human_approved, maturity_language, claim_refs_json,
                 review_refs_json, version, superseded_by, created_at, updated_at, content_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(content_id) DO UPDATE SET
                 content_type=excluded.content_type, title=excluded.title,
                 source_path=excluded.source_path, lifecycle_state=excluded.lifecycle_state,
                 safety_status=excluded.safety_status, ai_generated=excluded.ai_generated,
                 human_approved=excluded.human_approved,
                 maturity_language=excluded.maturity_language,
                 claim_refs_json=excluded.claim_refs_json,
                 review_refs_json=excluded.review_refs_json,
                 version=ezra_content_item.version+1, superseded_by=excluded.superseded_by,
                 updated_at=excluded.updated_at, content_json=excluded.content_json
            """
        ).use { ps ->
            ps.setString(1, item.contentId); ps.setString(2, item.contentType.name)
            ps.setString(3, item.title); ps.setString(4, item.channel)
            ps.setString(5, item.lifecycleState.name); ps.setString(6, item.accessibilityStatus.name)
            // ai_generated is written as 0 for every item.
            ps.setInt(7, 0)
            // human_approved depends on lifecycle alone: 1 for APPROVED or PUBLISHED, 0 for any
            // other state. An upsert that moves an item out of those states therefore resets the
            // flag to 0.
            ps.setInt(8, if (item.lifecycleState == ContentLifecycleState.APPROVED ||
                             item.lifecycleState == ContentLifecycleState.PUBLISHED) 1 else 0)
            ps.setString(9, item.maturityState.name)
            ps.setString(10, json.encodeToString(stringList, item.claimRefs))
            ps.setString(11, json.encodeToString(stringList, item.approvalRefs))
            // item.version is stored only when the row is new. On conflict the SQL increments the
            // existing value instead.
            ps.setInt(12, item.version); ps.setString(13, item.supersededBy)
            ps.setString(14, item.createdAt.toString()); ps.setString(15, now)
            // content_json carries the whole item, including fields that have no column of their
            // own, and it is what loadContent and listContent return.
            ps.setString(16, json.encodeToString(ContentItem.serializer(), item))
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Returns null both for an unknown contentId and for a row whose superseded_by is set.
     */
    public fun loadContent(contentId: String): ContentItem? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT content_json FROM ezra_content_item WHERE content_id = ? AND superseded_by IS NULL",
        ).use { ps ->
            ps.setString(1, contentId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ContentItem.serializer(), rs.getString("content_json")) else null
            }
        }
    }

    /**
     * Current content rows in created_at order, which is the item's own createdAt rather than the
     * time of the upsert.
     */
    public fun listContent(): List<ContentItem> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT content_json FROM ezra_content_item WHERE superseded_by IS NULL ORDER BY created_at",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(ContentItem.serializer(), rs.getString("content_json"))) }
            }
        }
    }

    /** True when [from]→[to] is a legal content-lifecycle transition. */
    public fun isLegalContentTransition(from: ContentLifecycleState, to: ContentLifecycleState): Boolean =
        to in (legalContentTransitions[from] ?: emptySet())

    // ---- BrandReview ---------------------------------------------------------

    public fun upsertReview(review: BrandReview): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Upserts a review by review_id. Every update keeps created_at from the first write and
        // increments the stored version.
        c.prepareStatement(
            """INSERT INTO ezra_brand_review(
                 review_id, content_ref, review_type, state, review_scope,
                 dimensions_json, findings_json, open_findings, appears_safe_override,
                 version, superseded_by, created_at, updated_at, review_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(review_id) DO UPDATE SET
                 content_ref=excluded.content_ref, review_type=excluded.review_type,
                 state=excluded.state, review_scope=excluded.review_scope,
                 dimensions_json=excluded.dimensions_json,
                 findings_json=excluded.findings_json,
                 open_findings=excluded.open_findings,
                 appears_safe_override=excluded.appears_safe_override,
                 version=ezra_brand_review.version+1, superseded_by=excluded.superseded_by,
                 updated_at=excluded.updated_at, review_json=excluded.review_json
            """
        ).use { ps ->
            ps.setString(1, review.reviewId); ps.setString(2, review.contentId)
            // review_type is always the literal CONTENT, and review_scope receives the reviewer
            // identity.
            ps.setString(3, "CONTENT"); ps.setString(4, review.state.name)
            ps.setString(5, review.reviewerIdentity)
            ps.setString(6, json.encodeToString(stringList, review.evidence))
            ps.setString(7, json.encodeToString(findingList, review.findings))
            // open_findings counts only BLOCKING findings. With three findings of which two are
            // BLOCKING it stores 2, and an empty findings list stores 0.
            ps.setInt(8, review.findings.count { it.severity == BrandReviewSeverity.BLOCKING })
            // appears_safe_override is written as 0 for every review.
            ps.setInt(9, 0)
            // superseded_by is bound as null, and the update copies excluded.superseded_by. Every
            // upsert therefore clears any superseded marker, making the review visible to
            // loadReview and listReviews. created_at comes from the review's own timestamp.
            ps.setInt(10, 1); ps.setString(11, null); ps.setString(12, review.timestamp.toString())
            ps.setString(13, now)
            ps.setString(14, json.encodeToString(BrandReview.serializer(), review))
            ps.executeUpdate()
        }
        // Returns the wall-clock time written to updated_at, not the review's timestamp.
        Instant.parse(now)
    }

    /**
     * Returns the review only while its row has no superseded_by value. Upserts through this class
     * never set one.
     */
    public fun loadReview(reviewId: String): BrandReview? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT review_json FROM ezra_brand_review WHERE review_id = ? AND superseded_by IS NULL",
        ).use { ps ->
            ps.setString(1, reviewId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(BrandReview.serializer(), rs.getString("review_json")) else null
            }
        }
    }

    /**
     * Ordered by created_at, which is the review timestamp, so a re-upserted review keeps its
     * original place.
     */
    public fun listReviews(): List<BrandReview> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT review_json FROM ezra_brand_review WHERE superseded_by IS NULL ORDER BY created_at",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(BrandReview.serializer(), rs.getString("review_json"))) }
            }
        }
    }

    // ---- DomainApprovalRequest -----------------------------------------------

    public fun upsertDomainApproval(request: DomainApprovalRequest): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Upserts by request_id. The action column is always the literal approve-domain-truth, and
        // created_at holds requestedAt.
        c.prepareStatement(
            """INSERT INTO ezra_domain_approval(
                 request_id, domain, claim_ref, action, owning_executive, decision,
                 decided_by, forward_ref, decided_at, version, superseded_by,
                 created_at, updated_at, approval_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(request_id) DO UPDATE SET
                 domain=excluded.domain, claim_ref=excluded.claim_ref, action=excluded.action,
                 owning_executive=excluded.owning_executive, decision=excluded.decision,
                 decided_by=excluded.decided_by, forward_ref=excluded.forward_ref,
                 decided_at=excluded.decided_at,
                 version=ezra_domain_approval.version+1, superseded_by=excluded.superseded_by,
                 updated_at=excluded.updated_at, approval_json=excluded.approval_json
            """
        ).use { ps ->
            ps.setString(1, request.approvalId); ps.setString(2, request.domain.name)
            // claim_ref links the approval to a claim id. Nothing in this class checks that such a
            // claim exists.
            ps.setString(3, request.claimId)
            ps.setString(4, "approve-domain-truth")
            ps.setString(5, request.owningExecutive); ps.setString(6, request.decision.name)
            ps.setString(7, request.decidedBy)
            // decidedAt is bound as null until a decision time is present, and the update copies
            // that null over any earlier value.
            ps.setString(8, request.reason); ps.setString(9, request.decidedAt?.toString())
            // As with reviews, superseded_by is always written as null, including on update.
            ps.setInt(10, 1); ps.setString(11, null)
            ps.setString(12, request.requestedAt.toString()); ps.setString(13, now)
            ps.setString(14, json.encodeToString(DomainApprovalRequest.serializer(), request))
            ps.executeUpdate()
        }
        // Returns the wall-clock time written to updated_at.
        Instant.parse(now)
    }

    /**
     * No superseded_by filter here, unlike the claim, content and review loaders.
     * upsertDomainApproval stores that column as null in every case.
     */
    public fun loadDomainApproval(approvalId: String): DomainApprovalRequest? = db.withConnection { c ->
        c.prepareStatement("SELECT approval_json FROM ezra_domain_approval WHERE request_id = ?").use { ps ->
            ps.setString(1, approvalId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(DomainApprovalRequest.serializer(), rs.getString("approval_json")) else null
            }
        }
    }

    /**
     * A null domain lists all approvals. Otherwise rows are filtered by the name-encoded domain.
     * Both variants sort by created_at, which is requestedAt.
     */
    public fun listDomainApprovals(domain: ClaimDomain? = null): List<DomainApprovalRequest> =
        db.withConnection { c ->
            val sql = if (domain != null)
                "SELECT approval_json FROM ezra_domain_approval WHERE domain = ? ORDER BY created_at"
            else "SELECT approval_json FROM ezra_domain_approval ORDER BY created_at"
            // The placeholder exists only in the filtered SQL, so it is bound only there.
            c.prepareStatement(sql).use { ps ->
                if (domain != null) ps.setString(1, domain.name)
                ps.executeQuery().use { rs ->
                    buildList { while (rs.next()) add(json.decodeFromString(DomainApprovalRequest.serializer(), rs.getString("approval_json"))) }
                }
            }
        }

    // ---- BrandRiskRecord -----------------------------------------------------

    public fun insertRisk(risk: BrandRiskRecord): Instant = db.withConnection { c ->
        val now = risk.createdAt.toString()
        // Despite its name, this upserts on risk_id, but an update changes only status, closed_at
        // and risk_json. Type, severity, description, source and detected_at keep their
        // first-written values, so after an update those columns can differ from the values inside
        // risk_json.
        c.prepareStatement(
            """INSERT INTO ezra_brand_risk(
                 risk_id, risk_type, severity, status, description, source_path,
                 related_claim_id, related_content_id, detected_at, closed_at, risk_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(risk_id) DO UPDATE SET
                 status=excluded.status, closed_at=excluded.closed_at, risk_json=excluded.risk_json
            """
        ).use { ps ->
            ps.setString(1, risk.riskId); ps.setString(2, risk.riskType.name)
            // status is refreshed on every upsert, which is what lets listRisks filter on current
            // status.
            ps.setString(3, risk.severity.name); ps.setString(4, risk.status.name)
            ps.setString(5, risk.description); ps.setString(6, risk.source)
            ps.setString(7, risk.affectedClaimOrContent)
            ps.setString(8, risk.affectedClaimOrContent)
            // detected_at is the risk's createdAt. closed_at is filled from reviewDate and stays
            // null when no review date is set.
            ps.setString(9, now); ps.setString(10, risk.reviewDate?.toString())
            ps.setString(11, json.encodeToString(BrandRiskRecord.serializer(), risk))
            ps.executeUpdate()
        }
        // Returns the risk's createdAt, not the time of the call.
        Instant.parse(now)
    }

    /**
     * A null status lists all risks. Otherwise rows are filtered on the status column, so a risk
     * whose status changed through insertRisk appears under its new status. Rows come in
     * detected_at order.
     */
    public fun listRisks(status: BrandRiskStatus? = null): List<BrandRiskRecord> = db.withConnection { c ->
        val sql = if (status != null)
            "SELECT risk_json FROM ezra_brand_risk WHERE status = ? ORDER BY detected_at"
        else "SELECT risk_json FROM ezra_brand_risk ORDER BY detected_at"
        c.prepareStatement(sql).use { ps ->
            if (status != null) ps.setString(1, status.name)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(BrandRiskRecord.serializer(), rs.getString("risk_json"))) }
            }
        }
    }

    // ---- AiContentRecord -----------------------------------------------------

    public fun upsertAiContent(record: AiContentRecord): Instant = db.withConnection { c ->
        val now = record.createdAt.toString()
        // approved requires all three checks at once: factual review COMPLIANT, brand review
        // PASSED and human approval APPROVED. Failing any one makes it false.
        val approved = record.factualReviewStatus == ContentSafetyStatus.COMPLIANT
            && record.brandReviewStatus == BrandReviewState.PASSED
            && record.humanApprovalStatus == HumanApprovalState.APPROVED
        // Upserts on ai_content_id. An update leaves content_ref as first written and replaces the
        // other columns and ai_json.
        c.prepareStatement(
            """INSERT INTO ezra_ai_content(
                 ai_content_id, content_ref, generated_by_model, human_approved, approved_by,
                 reviewed_at, validation_result, validation_notes, ai_json)
               VALUES(?,?,?,?,?,?,?,?,?)
               ON CONFLICT(ai_content_id) DO UPDATE SET
                 generated_by_model=excluded.generated_by_model,
                 human_approved=excluded.human_approved, approved_by=excluded.approved_by,
                 reviewed_at=excluded.reviewed_at, validation_result=excluded.validation_result,
                 validation_notes=excluded.validation_notes, ai_json=excluded.ai_json
            """
        ).use { ps ->
            ps.setString(1, record.assetId); ps.setString(2, record.assetId)
            ps.setString(3, record.modelOrToolRef)
            // human_approved looks only at humanApprovalStatus. A record with human approval
            // APPROVED but brand review not PASSED stores human_approved 1 and validation_result
            // BLOCKED.
            ps.setInt(4, if (record.humanApprovalStatus == HumanApprovalState.APPROVED) 1 else 0)
            // approved_by is written as null for every record, on insert and on update.
            ps.setString(5, null)
            ps.setString(6, record.reviewDate?.toString())
            ps.setString(7, if (approved) "APPROVED" else "BLOCKED")
            // Restrictions are joined with a semicolon and space, and an empty list stores an
            // empty string.
            ps.setString(8, record.restrictions.joinToString("; "))
            ps.setString(9, json.encodeToString(AiContentRecord.serializer(), record))
            ps.executeUpdate()
        }
        // Returns the record's createdAt, not the time of the call.
        Instant.parse(now)
    }

    /**
     * Looks up by ai_content_id, which upsertAiContent sets to assetId, so the id used to save
     * works here. There is no superseded filter on this table.
     */
    public fun loadAiContent(assetId: String): AiContentRecord? = db.withConnection { c ->
        c.prepareStatement("SELECT ai_json FROM ezra_ai_content WHERE ai_content_id = ?").use { ps ->
            ps.setString(1, assetId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(AiContentRecord.serializer(), rs.getString("ai_json")) else null
            }
        }
    }

    // ---- EzraDecisionRecord --------------------------------------------------

    public fun insertDecision(decision: EzraDecisionRecord): Instant = db.withConnection { c ->
        val now = decision.createdAt.toString()
        // Plain insert with no ON CONFLICT clause, so this method cannot update an existing
        // decision. decision_type is the literal GOVERNED.
        c.prepareStatement(
            """INSERT INTO ezra_decision(
                 decision_id, executive_id, objective_ref, action_ref, decision_type,
                 conflicting_evidence, contradictions_json, outcome, evidence_refs_json,
                 explain_why_summary, authority_snapshot, decided_at, decision_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, decision.decisionId); ps.setString(2, decision.owner)
            ps.setString(3, decision.objective); ps.setString(4, decision.title)
            // conflicting_evidence is 1 when the risks list is non-empty, else 0. The same risks
            // list is written to contradictions_json.
            ps.setString(5, "GOVERNED"); ps.setInt(6, if (decision.risks.isNotEmpty()) 1 else 0)
            ps.setString(7, json.encodeToString(stringList, decision.risks))
            // A null outcome is stored as PROCEED in the column, while decision_json keeps the
            // record's own outcome value, which is what listDecisions returns.
            ps.setString(8, decision.outcome ?: "PROCEED")
            ps.setString(9, json.encodeToString(stringList, decision.evidence))
            // rationale goes into explain_why_summary, and the context list is serialized into
            // authority_snapshot.
            ps.setString(10, decision.rationale); ps.setString(11, json.encodeToString(stringList, decision.context))
            ps.setString(12, now)
            ps.setString(13, json.encodeToString(EzraDecisionRecord.serializer(), decision))
            ps.executeUpdate()
        }
        // Returns the decision's createdAt, which is also the decided_at used for ordering.
        Instant.parse(now)
    }

    /**
     * Every decision in decided_at order, which is each record's createdAt.
     */
    public fun listDecisions(): List<EzraDecisionRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT decision_json FROM ezra_decision ORDER BY decided_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(EzraDecisionRecord.serializer(), rs.getString("decision_json"))) }
            }
        }
    }

    // ---- EzraLessonRecord ----------------------------------------------------

    public fun insertLesson(lesson: EzraLessonRecord): Instant = db.withConnection { c ->
        val now = lesson.createdAt.toString()
        // Plain insert with no conflict clause. executive_id is always the literal ezra, and both
        // reviewed_at and created_at receive the lesson's createdAt.
        c.prepareStatement(
            """INSERT INTO ezra_lesson(
                 lesson_id, executive_id, trigger_ref, lesson_summary, remediation,
                 review_status, reviewed_at, created_at, lesson_json)
               VALUES(?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, lesson.lessonId); ps.setString(2, "ezra")
            // trigger_ref holds the lesson's objectiveId.
            ps.setString(3, lesson.objectiveId)
            ps.setString(4, lesson.observation); ps.setString(5, lesson.recommendedImprovement)
            // review_status stores the enum name, while reviewed_at is the creation time
            // regardless of that status.
            ps.setString(6, lesson.reviewStatus.name); ps.setString(7, now); ps.setString(8, now)
            ps.setString(9, json.encodeToString(EzraLessonRecord.serializer(), lesson))
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * Every lesson in created_at order, decoded from lesson_json.
     */
    public fun listLessons(): List<EzraLessonRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT lesson_json FROM ezra_lesson ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(EzraLessonRecord.serializer(), rs.getString("lesson_json"))) }
            }
        }
    }

    // ---- EzraReuseMatrix -----------------------------------------------------

    public fun insertReuseMatrix(matrix: EzraReuseMatrix): Instant = db.withConnection { c ->
        val now = matrix.publishedAt.toString()
        // Plain insert keyed by matrixId that stores only the capability list and a count.
        // source_phase is a fixed literal.
        c.prepareStatement(
            """INSERT INTO ezra_reuse_matrix(
                 matrix_id, published_at, source_phase, reuse_count, reuse_items_json)
               VALUES(?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, matrix.matrixId); ps.setString(2, now)
            ps.setString(3, "prompt-21")
            // reuse_count adds the reusedAsIs and extended sizes: 3 reused as is and 2 extended
            // store 5. Nothing here reads the value back.
            ps.setInt(4, matrix.reusedAsIs.size + matrix.extended.size)
            // Only capabilities is serialized, so the matrix's other lists do not survive a save
            // and load through this class.
            ps.setString(5, json.encodeToString(reuseList, matrix.capabilities))
            ps.executeUpdate()
        }
        // Returns the matrix's publishedAt.
        Instant.parse(now)
    }

    /**
     * Reads back only reuse_items_json. published_at, source_phase and reuse_count are ignored on
     * load.
     */
    public fun loadReuseMatrix(matrixId: String): EzraReuseMatrix? = db.withConnection { c ->
        c.prepareStatement("SELECT reuse_items_json FROM ezra_reuse_matrix WHERE matrix_id = ?").use { ps ->
            ps.setString(1, matrixId)
            // The decoded capability list is passed as the second constructor argument and every
            // other list argument is empty. A matrix saved with non-empty reusedAsIs therefore
            // loads with it empty.
            ps.executeQuery().use { rs ->
                if (rs.next()) EzraReuseMatrix(matrixId,
                    json.decodeFromString(reuseList, rs.getString("reuse_items_json")),
                    emptyList(), emptyList(), emptyList(), emptyList(),
                    emptyList()) else null
            }
        }
    }

    // ---- EzraObjective -------------------------------------------------------

    public fun insertObjective(objective: EzraObjective): Instant = db.withConnection { c ->
        val now = objective.createdAt.toString()
        // Upserts on objective_id. assigned_by and created_at stay as first written. Both
        // created_at and updated_at are filled from the objective's createdAt, so an update sets
        // updated_at to the new object's createdAt rather than the time of the call.
        c.prepareStatement(
            """INSERT INTO ezra_objective(
                 objective_id, title, lifecycle, description, objective_scope,
                 assigned_by, is_real_objective, created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 lifecycle=excluded.lifecycle, title=excluded.title,
                 description=excluded.description, objective_scope=excluded.objective_scope,
                 is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """
        ).use { ps ->
            ps.setString(1, objective.objectiveId); ps.setString(2, objective.title)
            ps.setString(3, objective.lifecycle.name); ps.setString(4, objective.description)
            // objective_scope receives purpose and assigned_by receives executiveId.
            ps.setString(5, objective.purpose); ps.setString(6, objective.executiveId)
            // The boolean is stored as 1 or 0 so the column can be filtered in SQL.
            ps.setInt(7, if (objective.isRealObjective) 1 else 0)
            ps.setString(8, now); ps.setString(9, now)
            ps.setString(10, json.encodeToString(EzraObjective.serializer(), objective))
            ps.executeUpdate()
        }
        // Returns the objective's createdAt.
        Instant.parse(now)
    }

    /**
     * Returns the stored objective or null. No superseded filter applies to this table.
     */
    public fun loadObjective(objectiveId: String): EzraObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM ezra_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(EzraObjective.serializer(), rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * Every objective in created_at order, decoded from objective_json.
     */
    public fun listObjectives(): List<EzraObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM ezra_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(EzraObjective.serializer(), rs.getString("objective_json"))) }
            }
        }
    }

    // ---- EzraRealObjective ---

    public fun insertRealObjective(objective: EzraRealObjective): Instant = db.withConnection { c ->
        val now = objective.createdAt.toString()
        // Same SQL shape as insertObjective but against ezra_real_objective, so the two objective
        // kinds never share rows, even when their ids are equal.
        c.prepareStatement(
            """INSERT INTO ezra_real_objective(
                 objective_id, title, lifecycle, description, objective_scope,
                 assigned_by, is_real_objective, created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 lifecycle=excluded.lifecycle, title=excluded.title,
                 description=excluded.description, objective_scope=excluded.objective_scope,
                 is_real_objective=excluded.is_real_objective, updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """
        ).use { ps ->
            ps.setString(1, objective.objectiveId); ps.setString(2, objective.title)
            ps.setString(3, objective.lifecycle.name); ps.setString(4, objective.description)
            // Here objectiveScope and assignedBy map to their columns directly, unlike
            // insertObjective, which uses purpose and executiveId.
            ps.setString(5, objective.objectiveScope); ps.setString(6, objective.assignedBy)
            ps.setInt(7, if (objective.isRealObjective) 1 else 0)
            ps.setString(8, now); ps.setString(9, now)
            ps.setString(10, json.encodeToString(EzraRealObjective.serializer(), objective))
            ps.executeUpdate()
        }
        // Returns the real objective's createdAt.
        Instant.parse(now)
    }

    /**
     * Returns the stored real objective or null.
     */
    public fun loadRealObjective(objectiveId: String): EzraRealObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM ezra_real_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(EzraRealObjective.serializer(), rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * One of the eight readers that loadRestartState calls. It uses the unfiltered variants, so
     * restart sees current claims, terms and content plus every risk, decision, lesson, objective
     * and real objective. Reviews, domain approvals, drift, AI content and reuse matrices are not
     * part of that state.
     */
    public fun listRealObjectives(): List<EzraRealObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM ezra_real_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString(EzraRealObjective.serializer(), rs.getString("objective_json"))) }
            }
        }
    }

    // ---- Restart reconstruction ----------------------------------------------

    public fun loadRestartState(): EzraRestartState = EzraRestartState(
        claims = listClaims(),
        terminology = listTerminology(),
        content = listContent(),
        risks = listRisks(),
        decisions = listDecisions(),
        lessons = listLessons(),
        objectives = listObjectives(),
        realObjectives = listRealObjectives(),
    )

    // ---- Counts --------------------------------------------------------------

    public fun claimCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM ezra_brand_claim WHERE superseded_by IS NULL").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Counts current terms only, matching listTerminology's size at the same moment, and returns 0
     * when the query yields no row. claimCount above works the same way for claims.
     */
    public fun terminologyCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM ezra_terminology WHERE superseded_by IS NULL").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }
}
