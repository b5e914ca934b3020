package app.host.commercial

import app.host.persistence.Database
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.util.UUID

class RhysRevenueExecutiveService(
    private val database: Database
) {

    private val json = Json {
        // ignoreUnknownKeys lets stored payloads that still hold removed fields decode;
        // encodeDefaults writes default-valued fields, so payloads stay complete.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // ── RISK SCORING ENGINE ──────────────────────────────────────────────
    // Risk factors: no next step, no economic buyer, thin stakeholder coverage,
    // stage age of 14 days or more. Won scores 0, lost scores 100.

    private fun computeOpportunityRiskScore(
        stage: RhysPipelineStage,
        hasEconomicBuyer: Boolean,
        contactsCount: Int,
        hasNextStep: Boolean,
        stageEnteredAt: String,
        nowIso: String
    ): Int {
        // Won and lost return before the base risk is added, so closed deals always score exactly
        // 0 or 100 whatever their other factors are.
        if (stage == RhysPipelineStage.WON) return 0
        if (stage == RhysPipelineStage.LOST) return 100

        // Every open opportunity starts at 15. The worst case is no next step, no economic buyer
        // and one contact at or past discovery, plus 20 days in stage: 15+25+20+15+25 = 100.
        var risk = 15 // base risk

        if (!hasNextStep) risk += 25
        // The buyer and coverage penalties apply only from DISCOVERY_ACTIVE onward, so earlier
        // stages are not marked down for missing them.
        if (!hasEconomicBuyer && stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) risk += 20
        if (contactsCount <= 1 && stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) risk += 15

        // If either timestamp is not an ISO-8601 instant, the stage age counts as 0 days and the
        // staleness penalty is skipped, not thrown.
        val daysInStage = runCatching {
            java.time.Duration.between(
                java.time.Instant.parse(stageEnteredAt),
                java.time.Instant.parse(nowIso)
            ).toDays()
        }.getOrDefault(0L)
        // toDays() truncates, so 13 days 23 hours is still 13 and gets no penalty.
        if (daysInStage >= 14) risk += 25

        // The largest possible sum is exactly 100, so this clamp only matters if factors or
        // weights change.
        return risk.coerceIn(0, 100)
    }

    // ── PROPOSAL TERMS ───────────────────────────────────────────────────
    // Builds the default commercial terms text from the offer definition and pricing.

    private fun buildDefaultCommercialTerms(
        offer: RhysCommercialOfferDefinition,
        totalExclGstMinor: Long,
        gstMinor: Long,
        totalInclGstMinor: Long,
        discountPct: Double
    ): String {
        val sb = StringBuilder()
        // The terms text is built from offer and amounts only, in a fixed sentence order: price,
        // GST breakdown, discount note, controls.
        sb.append("Standard COLTER Commercial Terms: ${offer.displayName} (${offer.offerKey}) ")
        sb.append("at ${formatMinorNzd(totalExclGstMinor)}/${offer.billingInterval.lowercase()} excl. GST ")
        sb.append("(${formatMinorNzd(totalInclGstMinor)} incl. ${offer.nzGstRatePct}% NZ GST = ${formatMinorNzd(gstMinor)}). ")
        if (discountPct > 0.0) {
            // discountPct is printed via Double's toString, so 10 appears as "10.0%".
            sb.append("Includes ${discountPct}% discount exception - requires explicit Founder approval prior to customer transmission. ")
        } else {
            sb.append("Priced at canonical catalogue rate (0% discount). ")
        }
        sb.append("Governed tenant isolation, audit logging, and human-in-the-loop authority controls included.")
        return sb.toString()
    }

    private fun formatMinorNzd(minor: Long): String {
        // Long division on minor units, for example 123456 gives dollars 1234 and cents 56,
        // formatted as "NZ$1,234.56". 5000 gives "NZ$50" with no cents part.
        val dollars = minor / 100
        val cents = Math.abs(minor % 100)
        // "%,d" uses the default locale's grouping separator.
        val intPart = "%,d".format(dollars)
        return if (cents == 0L) "NZ\$$intPart" else "NZ\$$intPart.${"%02d".format(cents)}"
    }

    // ── DATA MODE FILTER ─────────────────────────────────────────────────

    private fun <T> filterByMode(
        items: List<T>,
        mode: RhysDataMode,
        classificationOf: (T) -> RhysDataClassification
    ): List<T> = when (mode) {
        // LIVE mode keeps only items classified LIVE. Every other classification is dropped.
        RhysDataMode.LIVE -> items.filter { classificationOf(it) == RhysDataClassification.LIVE }
        // SANDBOX returns the input list itself unfiltered.
        RhysDataMode.SANDBOX -> items // sandbox sees all
    }

    // ── INTERNAL HELPERS ─────────────────────────────────────────────────

    private fun requireValidTenant(tenantId: String): String {
        // Callers must use the returned trimmed id. The raw one may carry whitespace that would
        // not match stored tenant_id values.
        val trimmed = tenantId.trim()
        // Blank ids and ids over 200 characters after trimming are rejected with status 400 before
        // any query runs.
        if (trimmed.isEmpty() || trimmed.length > 200) {
            throw RhysRevenueValidationException("INVALID_TENANT", "A valid server-verified tenantId is required", 400)
        }
        return trimmed
    }

    /**
     * The tenant id is validated before loading, and limit is passed to the query as given.
     */
    fun listRecentExecutiveRuns(tenantId: String, limit: Int = 20): List<RhysExecutiveRunRecord> =
        loadExecutiveRuns(requireValidTenant(tenantId), limit)

    private fun recordAudit(
        tenantId: String,
        eventType: String,
        aggregateType: String,
        aggregateId: String,
        payload: Map<String, String>,
        nowIso: String
    ) {
        val payloadJson = json.encodeToString(payload)
        // The hash covers tenant, event, aggregate, payload and timestamp joined by '|'. The
        // random ids are not part of it, so two identical events at the same instant share a hash.
        val hash = sha256Hex("$tenantId|$eventType|$aggregateType|$aggregateId|$payloadJson|$nowIso")
        // The id is the first 12 characters of a UUID, which includes the hyphen after the eighth
        // character.
        val eventId = "rhys-aud-${UUID.randomUUID().toString().take(12)}"
        val decisionId = "rhys-dec-${UUID.randomUUID().toString().take(12)}"

        // The audit row and the decision row are written in this order on one connection, and both
        // carry the same payloadJson.
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_audit_event(
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id,
                    payload_json, content_hash, occurred_at
                ) VALUES (?,?,?,?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, eventId)
                s.setString(2, tenantId)
                s.setString(3, eventType)
                s.setString(4, aggregateType)
                s.setString(5, aggregateId)
                s.setString(6, payloadJson)
                s.setString(7, hash)
                s.setString(8, nowIso)
                s.executeUpdate()
            }

            conn.prepareStatement("""
                INSERT INTO commercial_decision(
                    decision_id, tenant_id, executive_instance_id, decided_at, decision_json
                ) VALUES (?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, decisionId)
                s.setString(2, tenantId)
                // The executive instance is fixed here, so every decision recorded by this service
                // is attributed to "executive-rhys".
                s.setString(3, "executive-rhys")
                s.setString(4, nowIso)
                s.setString(5, payloadJson)
                s.executeUpdate()
            }
        }
    }

    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ── DATABASE: ACCOUNT CRUD ───────────────────────────────────────────

    private fun saveAccount(account: RhysCommercialAccount) {
        val payload = json.encodeToString(account)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_account(account_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(account_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, account.accountId)
                s.setString(2, account.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    /**
     * Each row's payload is decoded whole. A payload that no longer fits the class makes the whole
     * load throw. The other payload loaders behave the same way.
     */
    private fun loadAccounts(tenantId: String): List<RhysCommercialAccount> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_account WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysCommercialAccount>()
                    while (rs.next()) out += json.decodeFromString<RhysCommercialAccount>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: CONTACT CRUD ───────────────────────────────────────────

    private fun saveContact(contact: RhysStakeholderContact) {
        val payload = json.encodeToString(contact)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_contact(contact_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(contact_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, contact.contactId)
                s.setString(2, contact.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadContacts(tenantId: String): List<RhysStakeholderContact> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_contact WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysStakeholderContact>()
                    while (rs.next()) out += json.decodeFromString<RhysStakeholderContact>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: LEAD CRUD ──────────────────────────────────────────────

    private fun saveLead(lead: RhysInboundLead) {
        val payload = json.encodeToString(lead)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_lead(lead_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(lead_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, lead.leadId)
                s.setString(2, lead.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadLeads(tenantId: String): List<RhysInboundLead> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_lead WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysInboundLead>()
                    while (rs.next()) out += json.decodeFromString<RhysInboundLead>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: OPPORTUNITY CRUD ───────────────────────────────────────

    private fun saveOpportunity(opp: RhysOpportunity) {
        val payload = json.encodeToString(opp)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_opportunity(opportunity_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(opportunity_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, opp.opportunityId)
                s.setString(2, opp.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadOpportunities(tenantId: String): List<RhysOpportunity> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_opportunity WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysOpportunity>()
                    while (rs.next()) out += json.decodeFromString<RhysOpportunity>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: STAGE HISTORY ──────────────────────────────────────────

    private fun saveStageTransition(record: RhysStageTransitionRecord) {
        // Criteria are kept as a JSON string list and decoded back into a List<String> by
        // loadStageHistory.
        val criteriaJson = json.encodeToString(record.criteriaVerified)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_stage_transition(
                    transition_id, tenant_id, opportunity_id, from_stage, to_stage,
                    criteria_json, transitioned_at
                ) VALUES (?,?,?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, record.transitionId)
                s.setString(2, record.tenantId)
                s.setString(3, record.opportunityId)
                // Stages are stored by enum name, not by orderIndex.
                s.setString(4, record.fromStage.name)
                s.setString(5, record.toStage.name)
                s.setString(6, criteriaJson)
                s.setString(7, record.transitionedAt)
                s.executeUpdate()
            }
        }
    }

    private fun loadStageHistory(tenantId: String): List<RhysStageTransitionRecord> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM commercial_stage_transition WHERE tenant_id = ? ORDER BY transitioned_at").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysStageTransitionRecord>()
                    while (rs.next()) {
                        out += RhysStageTransitionRecord(
                            transitionId = rs.getString("transition_id"),
                            tenantId = rs.getString("tenant_id"),
                            opportunityId = rs.getString("opportunity_id"),
                            fromStage = RhysPipelineStage.valueOf(rs.getString("from_stage")),
                            toStage = RhysPipelineStage.valueOf(rs.getString("to_stage")),
                            criteriaVerified = json.decodeFromString<List<String>>(rs.getString("criteria_json")),
                            transitionedAt = rs.getString("transitioned_at")
                        )
                    }
                    out
                }
            }
        }

    // ── DATABASE: PROPOSAL CRUD ──────────────────────────────────────────

    private fun saveProposal(proposal: RhysProposal) {
        val payload = json.encodeToString(proposal)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_proposal(proposal_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(proposal_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, proposal.proposalId)
                s.setString(2, proposal.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadProposals(tenantId: String): List<RhysProposal> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_proposal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysProposal>()
                    while (rs.next()) out += json.decodeFromString<RhysProposal>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: SIGNALS ────────────────────────────────────────────────

    // Deletes the tenant's stored signals, then stores the given ones.
    private fun replaceTenantSignals(tenantId: String, signals: List<RhysRevenueSignal>) {
        // The delete and the inserts share one connection, and the delete runs first, so rerunning
        // with the same list does not duplicate rows.
        database.withConnection { conn ->
            conn.prepareStatement("DELETE FROM commercial_signal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeUpdate()
            }
            signals.forEach { signal ->
                conn.prepareStatement("INSERT INTO commercial_signal(signal_id, tenant_id, payload_json) VALUES (?,?,?)").use { s ->
                    s.setString(1, signal.signalId)
                    s.setString(2, tenantId)
                    s.setString(3, json.encodeToString(signal))
                    s.executeUpdate()
                }
            }
        }
    }

    private fun loadSignals(tenantId: String): List<RhysRevenueSignal> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_signal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysRevenueSignal>()
                    while (rs.next()) out += json.decodeFromString<RhysRevenueSignal>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: NEXT BEST ACTIONS ──────────────────────────────────────

    private fun replaceTenantGeneratedActions(tenantId: String, actions: List<RhysNextBestAction>) {
        // This delete uses its own connection, and each saveAction afterwards opens another one.
        database.withConnection { conn ->
            conn.prepareStatement("DELETE FROM commercial_next_best_action WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeUpdate()
            }
        }
        // saveAction upserts, so a repeated actionId in the list keeps the last payload.
        actions.forEach(::saveAction)
    }

    private fun saveAction(action: RhysNextBestAction) {
        val payload = json.encodeToString(action)
        val evidenceJson = json.encodeToString(action.evidenceRefs)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_next_best_action(action_id, tenant_id, evidence_json, payload_json) VALUES (?,?,?,?)
                ON CONFLICT(action_id) DO UPDATE SET evidence_json = excluded.evidence_json, payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, action.actionId)
                s.setString(2, action.tenantId)
                s.setString(3, evidenceJson)
                s.setString(4, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadActions(tenantId: String): List<RhysNextBestAction> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_next_best_action WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysNextBestAction>()
                    while (rs.next()) out += json.decodeFromString<RhysNextBestAction>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: FORECASTS AND RUNS ─────────────────────────────────────

    private fun saveForecastSnapshot(snapshot: RhysForecastSnapshot) {
        val payload = json.encodeToString(snapshot)
        val assumptionsJson = json.encodeToString(snapshot.assumptions)
        val evidenceJson = json.encodeToString(snapshot.evidenceRefs)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_forecast_snapshot(
                    snapshot_id, tenant_id, assumptions_json, evidence_json, payload_json
                ) VALUES (?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, snapshot.snapshotId)
                s.setString(2, snapshot.tenantId)
                s.setString(3, assumptionsJson)
                s.setString(4, evidenceJson)
                s.setString(5, payload)
                s.executeUpdate()
            }
        }
    }

    private fun saveExecutiveRun(run: RhysExecutiveRunRecord) {
        val payload = json.encodeToString(run)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_executive_run(run_id, tenant_id, started_at, payload_json) VALUES (?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, run.runId)
                s.setString(2, run.tenantId)
                s.setString(3, run.startedAt)
                s.setString(4, payload)
                s.executeUpdate()
            }
        }
    }

    private fun loadExecutiveRuns(tenantId: String, limit: Int = 20): List<RhysExecutiveRunRecord> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_executive_run WHERE tenant_id = ? ORDER BY started_at DESC LIMIT ?").use { s ->
                s.setString(1, tenantId)
                s.setInt(2, limit)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysExecutiveRunRecord>()
                    while (rs.next()) out += json.decodeFromString<RhysExecutiveRunRecord>(rs.getString("payload_json"))
                    out
                }
            }
        }

}
