package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Database helpers that save and load opportunities, stage transitions and proposals.
class RhysRevenueExecutiveService {
    /**
     * Defaults are written so stored payloads carry every field, and unknown keys are skipped so
     * rows written with extra fields still decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    private fun saveOpportunity(
        opp: RhysOpportunity,
        payload: String,
        conn: Connection,
    ) {
        // Upsert by trying UPDATE first and inserting only when no row matched; between the two
        // statements another writer can insert the same key, so the INSERT may then hit a key
        // conflict unless the caller serialises saves on this connection.
        val updated = conn.prepareStatement(
            """
            UPDATE rhys_opportunity
            SET account_id = ?, name = ?, stage = ?, recommended_offer_key = ?, recommended_offer_name = ?,
                pricing_tier = ?, amount_minor = ?, currency = ?, billing_interval = ?, probability_pct = ?,
                expected_close_date = ?, qualification_score = ?, risk_score = ?, momentum_score = ?,
                next_step = ?, next_step_due_at = ?, owner_id = ?, economic_buyer_contact_id = ?,
                champion_contact_id = ?, stage_entered_at = ?, last_activity_at = ?, win_loss_reason = ?,
                competitor = ?, lesson_learned = ?, data_classification = ?, updated_at = ?, opportunity_json = ?
            WHERE opportunity_id = ? AND tenant_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, opp.accountId)
            ps.setString(2, opp.name)
            ps.setString(3, opp.stage.name)
            ps.setString(4, opp.recommendedOfferKey)
            ps.setString(5, opp.recommendedOfferName)
            ps.setString(6, opp.pricingTier)
            ps.setLong(7, opp.amountMinor)
            ps.setString(8, opp.currency)
            ps.setString(9, opp.billingInterval)
            ps.setLong(10, opp.probabilityPct)
            ps.setString(11, opp.expectedCloseDate)
            ps.setLong(12, opp.qualificationScore)
            ps.setLong(13, opp.riskScore)
            ps.setLong(14, opp.momentumScore)
            ps.setString(15, opp.nextStep)
            ps.setString(16, opp.nextStepDueAt)
            ps.setString(17, opp.ownerId)
            ps.setString(18, opp.economicBuyerContactId)
            ps.setString(19, opp.championContactId)
            ps.setString(20, opp.stageEnteredAt)
            ps.setString(21, opp.lastActivityAt)
            ps.setString(22, opp.winLossReason)
            ps.setString(23, opp.competitor)
            ps.setString(24, opp.lessonLearned)
            ps.setString(25, opp.dataClassification.name)
            ps.setString(26, opp.updatedAt)
            // The serialized payload is stored next to the flat columns; loadOpportunities reads
            // only this JSON, so the columns and the payload must describe the same opportunity or
            // reads and column-based queries will disagree.
            ps.setString(27, payload)
            // The WHERE parameters come last, after the 27 SET values; the order of setString
            // calls must follow the placeholder order in the SQL exactly.
            ps.setString(28, opp.opportunityId)
            ps.setString(29, opp.tenantId)
            ps.executeUpdate()
        }
        // executeUpdate returned the matched row count; zero means no row with this opportunity_id
        // exists for this tenant, so the full row is created, including created_at, which the
        // UPDATE never touches.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO rhys_opportunity(
                    opportunity_id, tenant_id, account_id, name, stage, recommended_offer_key,
                    recommended_offer_name, pricing_tier, amount_minor, currency, billing_interval,
                    probability_pct, expected_close_date, qualification_score, risk_score, momentum_score,
                    next_step, next_step_due_at, owner_id, economic_buyer_contact_id, champion_contact_id,
                    stage_entered_at, last_activity_at, win_loss_reason, competitor, lesson_learned,
                    data_classification, created_at, updated_at, opportunity_json
                ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, opp.opportunityId)
                ps.setString(2, opp.tenantId)
                ps.setString(3, opp.accountId)
                ps.setString(4, opp.name)
                ps.setString(5, opp.stage.name)
                ps.setString(6, opp.recommendedOfferKey)
                ps.setString(7, opp.recommendedOfferName)
                ps.setString(8, opp.pricingTier)
                ps.setLong(9, opp.amountMinor)
                ps.setString(10, opp.currency)
                ps.setString(11, opp.billingInterval)
                ps.setLong(12, opp.probabilityPct)
                ps.setString(13, opp.expectedCloseDate)
                ps.setLong(14, opp.qualificationScore)
                ps.setLong(15, opp.riskScore)
                ps.setLong(16, opp.momentumScore)
                ps.setString(17, opp.nextStep)
                ps.setString(18, opp.nextStepDueAt)
                ps.setString(19, opp.ownerId)
                ps.setString(20, opp.economicBuyerContactId)
                ps.setString(21, opp.championContactId)
                ps.setString(22, opp.stageEnteredAt)
                ps.setString(23, opp.lastActivityAt)
                ps.setString(24, opp.winLossReason)
                ps.setString(25, opp.competitor)
                ps.setString(26, opp.lessonLearned)
                ps.setString(27, opp.dataClassification.name)
                ps.setString(28, opp.createdAt)
                ps.setString(29, opp.updatedAt)
                ps.setString(30, payload)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns every opportunity of the tenant, newest updated_at first; an empty list means the
     * tenant has none. A row whose JSON fails to decode throws and aborts the whole load.
     */
    private fun loadOpportunities(tenantId: String, conn: Connection): List<RhysOpportunity> =
        conn.prepareStatement(
            "SELECT opportunity_json FROM rhys_opportunity WHERE tenant_id = ? ORDER BY updated_at DESC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString<RhysOpportunity>(rs.getString(1)))
                }
            }
        }

    private fun saveStageTransition(
        record: RhysStageTransitionRecord,
        criteriaJson: String,
        conn: Connection,
    ) {
        // Stage history is append-only: a transition already stored under this transition_id is
        // left as it is, so saving the same record twice is a no-op rather than an overwrite.
        val exists = conn.prepareStatement(
            "SELECT 1 FROM rhys_opportunity_stage_history WHERE transition_id = ?",
        ).use { ps ->
            ps.setString(1, record.transitionId)
            ps.executeQuery().use { rs -> rs.next() }
        }
        if (!exists) {
            conn.prepareStatement(
                """
                INSERT INTO rhys_opportunity_stage_history(
                    transition_id, tenant_id, opportunity_id, from_stage, to_stage,
                    actor_id, reason, criteria_verified_json, transitioned_at
                ) VALUES (?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, record.transitionId)
                ps.setString(2, record.tenantId)
                ps.setString(3, record.opportunityId)
                // The first transition of an opportunity has no from-stage, so the column is
                // written as SQL NULL.
                ps.setString(4, record.fromStage?.name)
                ps.setString(5, record.toStage.name)
                ps.setString(6, record.actorId)
                ps.setString(7, record.reason)
                ps.setString(8, criteriaJson)
                ps.setString(9, record.transitionedAt)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns the tenant's transitions across all opportunities, most recent transitioned_at
     * first.
     */
    private fun loadStageHistory(tenantId: String, conn: Connection): List<RhysStageTransitionRecord> =
        conn.prepareStatement(
            """
            SELECT transition_id, tenant_id, opportunity_id, from_stage, to_stage,
                   actor_id, reason, criteria_verified_json, transitioned_at
            FROM rhys_opportunity_stage_history
            WHERE tenant_id = ?
            ORDER BY transitioned_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        val fromStr = rs.getString(4)
                        add(
                            RhysStageTransitionRecord(
                                transitionId = rs.getString(1),
                                tenantId = rs.getString(2),
                                opportunityId = rs.getString(3),
                                fromStage = fromStr?.let { runCatching { RhysPipelineStage.valueOf(it) }.getOrNull() },
                                toStage = RhysPipelineStage.valueOf(rs.getString(5)),
                                actorId = rs.getString(6),
                                reason = rs.getString(7),
                                verifiedCriteria = runCatching {
                                    json.decodeFromString(
                                        ListSerializer(String.serializer()),
                                        rs.getString(8),
                                    )
                                }.getOrDefault(emptyList()),
                                transitionedAt = rs.getString(9),
                            ),
                        )
                    }
                }
            }
        }

    /**
     * Same update-then-insert pattern as saveOpportunity, keyed by proposal_id and tenant_id.
     */
    private fun saveProposal(
        proposal: RhysProposal,
        payload: String,
        conn: Connection,
    ) {
        // The UPDATE leaves account_id, opportunity_id, created_by and created_at as first
        // inserted; a changed value of these on the proposal is not written back.
        val updated = conn.prepareStatement(
            """
            UPDATE rhys_proposal
            SET title = ?, offer_key = ?, offer_name = ?, pricing_tier = ?, status = ?,
                subtotal_minor = ?, discount_pct = ?, total_excl_gst_minor = ?, gst_minor = ?,
                total_incl_gst_minor = ?, currency = ?, billing_interval = ?, scope_summary = ?,
                commercial_terms = ?, approval_required = ?, approved_by = ?, approved_at = ?,
                sent_at = ?, expires_at = ?, data_classification = ?, updated_at = ?, proposal_json = ?
            WHERE proposal_id = ? AND tenant_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, proposal.title)
            ps.setString(2, proposal.offerKey)
            ps.setString(3, proposal.offerName)
            ps.setString(4, proposal.pricingTier)
            ps.setString(5, proposal.status.name)
            ps.setLong(6, proposal.subtotalMinor)
            // Discount is stored as a floating-point percentage, unlike the money amounts, which
            // are whole minor units.
            ps.setDouble(7, proposal.discountPct)
            ps.setLong(8, proposal.totalExclGstMinor)
            ps.setLong(9, proposal.gstMinor)
            ps.setLong(10, proposal.totalInclGstMinor)
            ps.setString(11, proposal.currency)
            ps.setString(12, proposal.billingInterval)
            ps.setString(13, proposal.scopeSummary)
            ps.setString(14, proposal.commercialTerms)
            // The boolean is stored as 1 or 0.
            ps.setLong(15, if (proposal.approvalRequired) 1L else 0L)
            ps.setString(16, proposal.approvedBy)
            ps.setString(17, proposal.approvedAt)
            ps.setString(18, proposal.sentAt)
            ps.setString(19, proposal.expiresAt)
            ps.setString(20, proposal.dataClassification.name)
            ps.setString(21, proposal.updatedAt)
            ps.setString(22, payload)
            ps.setString(23, proposal.proposalId)
            ps.setString(24, proposal.tenantId)
            ps.executeUpdate()
        }
        // Zero updated rows means this tenant has no proposal with that id yet, so the full row
        // including its creation fields is inserted.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO rhys_proposal(
                    proposal_id, tenant_id, account_id, opportunity_id, title, offer_key, offer_name,
                    pricing_tier, status, subtotal_minor, discount_pct, total_excl_gst_minor, gst_minor,
                    total_incl_gst_minor, currency, billing_interval, scope_summary, commercial_terms,
                    approval_required, approved_by, approved_at, sent_at, expires_at, data_classification,
                    created_by, created_at, updated_at, proposal_json
                ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, proposal.proposalId)
                ps.setString(2, proposal.tenantId)
                ps.setString(3, proposal.accountId)
                ps.setString(4, proposal.opportunityId)
                ps.setString(5, proposal.title)
                ps.setString(6, proposal.offerKey)
                ps.setString(7, proposal.offerName)
                ps.setString(8, proposal.pricingTier)
                ps.setString(9, proposal.status.name)
                ps.setLong(10, proposal.subtotalMinor)
                ps.setDouble(11, proposal.discountPct)
                ps.setLong(12, proposal.totalExclGstMinor)
                ps.setLong(13, proposal.gstMinor)
                ps.setLong(14, proposal.totalInclGstMinor)
                ps.setString(15, proposal.currency)
                ps.setString(16, proposal.billingInterval)
                ps.setString(17, proposal.scopeSummary)
                ps.setString(18, proposal.commercialTerms)
                ps.setLong(19, if (proposal.approvalRequired) 1L else 0L)
                ps.setString(20, proposal.approvedBy)
                ps.setString(21, proposal.approvedAt)
                ps.setString(22, proposal.sentAt)
                ps.setString(23, proposal.expiresAt)
                ps.setString(24, proposal.dataClassification.name)
                ps.setString(25, proposal.createdBy)
                ps.setString(26, proposal.createdAt)
                ps.setString(27, proposal.updatedAt)
                ps.setString(28, payload)
                ps.executeUpdate()
            }
        }
    }
}
