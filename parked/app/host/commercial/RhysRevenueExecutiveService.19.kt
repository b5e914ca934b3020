package app.host.commercial

import javax.sql.DataSource
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RhysRevenueExecutiveService(private val dataSource: DataSource?) {

    /**
     * encodeDefaults keeps default-valued fields in stored JSON, so a later change to a default
     * does not alter how existing rows read back.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private fun loadProposals(
        tenantId: String,
        dataSource: DataSource?,
    ): List<RhysProposal> {
        // Without a database, proposals come from seed data and get the same tenant filter and
        // newest-first order as the SQL path, so callers see one contract either way.
        if (dataSource == null) {
            return seedProposals(tenantId)
                .filter { it.tenantId == tenantId }
                .sortedByDescending { it.updatedAt }
        }

        // Rows are decoded from proposal_json alone. Thanks to ignoreUnknownKeys, stored JSON with
        // extra fields still decodes, but a missing required field or a malformed row throws and
        // fails the whole load.
        return useConnection(dataSource) { conn ->
            conn.prepareStatement("SELECT proposal_json FROM rhys_proposal WHERE tenant_id = ? ORDER BY updated_at DESC").use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString<RhysProposal>(rs.getString(1)))
                        }
                    }
                }
            }
        }
    }

    private fun replaceTenantSignals(
        dataSource: DataSource?,
        tenantId: String,
        signals: List<RhysRevenueSignal>,
    ) {
        // With no database, signals are not kept anywhere, and loadSignals then returns an empty
        // list.
        if (dataSource == null) return

        // The delete and the inserts share one connection but have no explicit transaction here.
        // If an insert fails partway, the tenant can be left with only some of the new signals.
        useConnection(dataSource) { conn ->
            conn.prepareStatement("DELETE FROM rhys_revenue_signal WHERE tenant_id = ?").use { ps ->
                ps.setString(1, tenantId)
                ps.executeUpdate()
            }
            // Each signal is written both as separate columns, for querying, and as the full JSON
            // in signal_json. Reads decode only signal_json, so the columns must be kept in step
            // with the payload.
            signals.forEach { sig ->
                val payload = json.encodeToString(sig)
                // evidenceRefs is serialised on its own for its column. It is also embedded in the
                // payload above.
                val evidenceJson = json.encodeToString(sig.evidenceRefs)
                conn.prepareStatement(
                    """
                    INSERT INTO rhys_revenue_signal(
                        signal_id, tenant_id, account_id, opportunity_id, proposal_id, signal_type,
                        severity, title, summary, evidence_refs_json, recommended_action_type, status,
                        data_classification, detected_at, resolved_at, signal_json
                    ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, sig.signalId)
                    ps.setString(2, sig.tenantId)
                    ps.setString(3, sig.accountId)
                    ps.setString(4, sig.opportunityId)
                    ps.setString(5, sig.proposalId)
                    // Enums are stored by name, so renaming a constant breaks matching against
                    // rows already stored.
                    ps.setString(6, sig.signalType.name)
                    ps.setString(7, sig.severity.name)
                    ps.setString(8, sig.title)
                    ps.setString(9, sig.summary)
                    ps.setString(10, evidenceJson)
                    ps.setString(11, sig.recommendedActionType)
                    ps.setString(12, sig.status)
                    ps.setString(13, sig.dataClassification.name)
                    ps.setString(14, sig.detectedAt)
                    ps.setString(15, sig.resolvedAt)
                    ps.setString(16, payload)
                    ps.executeUpdate()
                }
            }
        }
    }

    private fun loadSignals(
        tenantId: String,
        dataSource: DataSource?,
    ): List<RhysRevenueSignal> {
        // With no database, signals and actions always load empty, while proposals still come from
        // seed data.
        if (dataSource == null) return emptyList()

        return useConnection(dataSource) { conn ->
            conn.prepareStatement(
                "SELECT signal_json FROM rhys_revenue_signal WHERE tenant_id = ? ORDER BY detected_at DESC",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString<RhysRevenueSignal>(rs.getString(1)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every stored action for the tenant. No replacement is written here; callers are
     * expected to save new actions afterwards through saveAction.
     */
    private fun replaceTenantGeneratedActions(
        dataSource: DataSource?,
        tenantId: String,
    ) {
        if (dataSource == null) return

        useConnection(dataSource) { conn ->
            conn.prepareStatement("DELETE FROM rhys_next_best_action WHERE tenant_id = ?").use { ps ->
                ps.setString(1, tenantId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * payload and evidenceJson come in already serialised, so the caller decides the JSON. It
     * should match the action, because reads use only action_json.
     */
    private fun saveAction(
        dataSource: DataSource?,
        action: RhysNextBestAction,
        payload: String,
        evidenceJson: String,
    ) {
        if (dataSource == null) return

        useConnection(dataSource) { conn ->
            // Try UPDATE first; insert when no existing row matched
            val updated = conn.prepareStatement(
                """
                UPDATE rhys_next_best_action
                SET priority_rank = ?, status = ?, approval_status = ?, approved_by = ?,
                    updated_at = ?, action_json = ?
                WHERE action_id = ? AND tenant_id = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setLong(1, action.priorityRank.toLong())
                ps.setString(2, action.status)
                ps.setString(3, action.approvalStatus)
                ps.setString(4, action.approvedBy)
                ps.setString(5, action.updatedAt)
                ps.setString(6, payload)
                ps.setString(7, action.actionId)
                ps.setString(8, action.tenantId)
                ps.executeUpdate()
            }
            // Zero rows updated means no row has this action_id under this tenant, so the full row
            // is inserted. The check-then-insert runs as two statements, so two concurrent saves
            // of a new id can both reach the insert.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO rhys_next_best_action(
                        action_id, tenant_id, account_id, opportunity_id, signal_id, title, action_type,
                        urgency, priority_rank, expected_revenue_impact_minor, currency, confidence_score,
                        evidence_refs_json, why_now, recommended_owner, suggested_message_or_step,
                        approval_required, approval_status, approved_by, status, data_classification,
                        created_at, updated_at, action_json
                    ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, action.actionId)
                    ps.setString(2, action.tenantId)
                    ps.setString(3, action.accountId)
                    ps.setString(4, action.opportunityId)
                    ps.setString(5, action.signalId)
                    ps.setString(6, action.title)
                    ps.setString(7, action.actionType)
                    ps.setString(8, action.urgency.name)
                    ps.setLong(9, action.priorityRank.toLong())
                    // Money amounts are in minor units of currency as a Long. For example, 1234.56
                    // in a two-decimal currency is stored as 123456.
                    ps.setLong(10, action.expectedRevenueImpactMinor)
                    ps.setString(11, action.currency)
                    ps.setDouble(12, action.confidenceScore)
                    ps.setString(13, evidenceJson)
                    ps.setString(14, action.whyNow)
                    ps.setString(15, action.recommendedOwner)
                    ps.setString(16, action.suggestedMessageOrStep)
                    // approvalRequired is stored as 1 or 0 rather than as a boolean column type.
                    ps.setLong(17, if (action.approvalRequired) 1L else 0L)
                    ps.setString(18, action.approvalStatus)
                    ps.setString(19, action.approvedBy)
                    ps.setString(20, action.status)
                    ps.setString(21, action.dataClassification.name)
                    ps.setString(22, action.createdAt)
                    ps.setString(23, action.updatedAt)
                    ps.setString(24, payload)
                    ps.executeUpdate()
                }
            }
        }
    }

    private fun loadActions(
        tenantId: String,
        dataSource: DataSource?,
    ): List<RhysNextBestAction> {
        if (dataSource == null) return emptyList()

        // Actions come back ordered by priority_rank, lowest first, which the UPDATE path keeps
        // current.
        return useConnection(dataSource) { conn ->
            conn.prepareStatement(
                "SELECT action_json FROM rhys_next_best_action WHERE tenant_id = ? ORDER BY priority_rank ASC",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add(json.decodeFromString<RhysNextBestAction>(rs.getString(1)))
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-saving a snapshot id overwrites every amount and the capture time, so each snapshot_id
     * holds only its latest figures.
     */
    private fun saveForecastSnapshot(
        dataSource: DataSource?,
        snapshot: RhysForecastSnapshot,
        assumptionsJson: String,
        evidenceJson: String,
        payload: String,
    ) {
        if (dataSource == null) return

        useConnection(dataSource) { conn ->
            // Try UPDATE first; insert when no existing row matched
            val updated = conn.prepareStatement(
                """
                UPDATE rhys_forecast_snapshot
                SET verified_contracted_revenue_minor = ?, invoiced_revenue_minor = ?, collected_revenue_minor = ?,
                    committed_pipeline_minor = ?, weighted_pipeline_minor = ?, unweighted_pipeline_minor = ?,
                    upside_pipeline_minor = ?, at_risk_revenue_minor = ?, renewal_exposure_minor = ?,
                    truthfulness_note = ?, assumptions_json = ?, evidence_refs_json = ?, captured_at = ?,
                    snapshot_json = ?
                WHERE snapshot_id = ? AND tenant_id = ?
                """.trimIndent(),
            ).use { ps ->
                ps.setLong(1, snapshot.verifiedContractedRevenueMinor)
                ps.setLong(2, snapshot.invoicedRevenueMinor)
                ps.setLong(3, snapshot.collectedRevenueMinor)
                ps.setLong(4, snapshot.committedPipelineMinor)
                ps.setLong(5, snapshot.weightedPipelineMinor)
                ps.setLong(6, snapshot.unweightedPipelineMinor)
                ps.setLong(7, snapshot.upsidePipelineMinor)
                ps.setLong(8, snapshot.atRiskRevenueMinor)
                ps.setLong(9, snapshot.renewalExposureMinor)
                ps.setString(10, snapshot.truthfulnessNote)
                ps.setString(11, assumptionsJson)
                ps.setString(12, evidenceJson)
                ps.setString(13, snapshot.capturedAt)
                ps.setString(14, payload)
                ps.setString(15, snapshot.snapshotId)
                ps.setString(16, snapshot.tenantId)
                ps.executeUpdate()
            }
            // Zero updated rows means a first capture for this snapshot_id and tenant. data_mode
            // and currency are only written here, so a later save of the same snapshot keeps the
            // values stored on first insert.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO rhys_forecast_snapshot(
                        snapshot_id, tenant_id, data_mode, currency,
                        verified_contracted_revenue_minor, invoiced_revenue_minor, collected_revenue_minor,
                        committed_pipeline_minor, weighted_pipeline_minor, unweighted_pipeline_minor,
                        upside_pipeline_minor, at_risk_revenue_minor, renewal_exposure_minor,
                        truthfulness_note, assumptions_json, evidence_refs_json, captured_at, snapshot_json
                    ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, snapshot.snapshotId)
                    ps.setString(2, snapshot.tenantId)
                    ps.setString(3, snapshot.dataMode.name)
                    ps.setString(4, snapshot.currency)
                    ps.setLong(5, snapshot.verifiedContractedRevenueMinor)
                    ps.setLong(6, snapshot.invoicedRevenueMinor)
                    ps.setLong(7, snapshot.collectedRevenueMinor)
                    ps.setLong(8, snapshot.committedPipelineMinor)
                    ps.setLong(9, snapshot.weightedPipelineMinor)
                    ps.setLong(10, snapshot.unweightedPipelineMinor)
                    ps.setLong(11, snapshot.upsidePipelineMinor)
                    ps.setLong(12, snapshot.atRiskRevenueMinor)
                    ps.setLong(13, snapshot.renewalExposureMinor)
                    ps.setString(14, snapshot.truthfulnessNote)
                    ps.setString(15, assumptionsJson)
                    ps.setString(16, evidenceJson)
                    ps.setString(17, snapshot.capturedAt)
                    ps.setString(18, payload)
                    ps.executeUpdate()
                }
            }
        }
    }

    /**
     * This is a plain INSERT with no update fallback, so saving the same run_id twice depends on
     * how the table handles duplicate keys.
     */
    private fun saveExecutiveRun(
        dataSource: DataSource?,
        run: RhysExecutiveRunRecord,
        payload: String,
    ) {
        if (dataSource == null) return

        useConnection(dataSource) { conn ->
            conn.prepareStatement(
                """
                INSERT INTO rhys_executive_run(
                    run_id, tenant_id, trigger_type, data_mode, accounts_analysed,
                    opportunities_analysed, signals_generated, recommendations_produced,
                    approvals_requested, run_outcome, duration_ms, correlation_id,
                    actor_id, summary, started_at, completed_at, run_json
                ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, run.runId)
                ps.setString(2, run.tenantId)
                ps.setString(3, run.triggerType)
                ps.setString(4, run.dataMode.name)
                // Int counts are widened to Long for setLong. This never overflows.
                ps.setLong(5, run.accountsAnalysed.toLong())
                ps.setLong(6, run.opportunitiesAnalysed.toLong())
                ps.setLong(7, run.signalsGenerated.toLong())
                ps.setLong(8, run.recommendationsProduced.toLong())
                ps.setLong(9, run.approvalsRequested.toLong())
                ps.setString(10, run.runOutcome)
                ps.setLong(11, run.durationMs)
                ps.setString(12, run.correlationId)
                ps.setString(13, run.actorId)
                ps.setString(14, run.summary)
                ps.setString(15, run.startedAt)
                ps.setString(16, run.completedAt)
                ps.setString(17, payload)
                ps.executeUpdate()
            }
        }
    }

}
