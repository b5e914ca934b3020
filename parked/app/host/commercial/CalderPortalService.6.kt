package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CalderPortalService {
    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes. Defaults are
     * written out so nullable fields are stored explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    data class CalderAnalysisReportDto(
        val executiveSummary: String,
        val focusQuestion: String? = null,
        val focusAnswer: String? = null,
        val metrics: CalderKeyMetricsDto,
        val scenarios: List<CalderScenarioComparisonDto>,
        val cashFlowForecast12m: List<CalderCashFlowMonthDto>,
        val runwayOptions: List<CalderRunwayOptionDto>,
        val recommendations: List<CalderRecommendationDto>,
        val assumptions: List<String>,
        val generatedAt: String,
    )

    private fun formatNumber(v: Double): String {
        /**
         * Rounds before the whole-number test, so 1234.999 becomes 1235.00 and prints "1,235"
         * rather than "1,235.00". Grouping and separators follow the default locale.
         */
        val x = round2(v)
        return if (x % 1.0 == 0.0) "%,.0f".format(x) else "%,.2f".format(x)
    }

    private fun saveAnalysisRow(tenantId: String, now: String, encodedSnapshot: String, analysisId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE commercial_decision
            SET tenant_id = ?, executive_instance_id = 'calder-portal-analysis', decided_at = ?, decision_json = ?
            WHERE decision_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, now)
            ps.setString(3, encodedSnapshot)
            ps.setString(4, analysisId)
            ps.executeUpdate()
        }
        // Upsert by decision_id: the update runs first, and insert only happens when no row
        // matched. The update also rewrites tenant_id, so a decision_id saved under another tenant
        // is moved over, not duplicated.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO commercial_decision
                (decision_id, tenant_id, executive_instance_id, decided_at, decision_json)
                VALUES (?, ?, 'calder-portal-analysis', ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, analysisId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encodedSnapshot)
                ps.executeUpdate()
            }
        }
    }

    private fun loadSnapshotRow(tenantId: String, analysisId: String, conn: Connection): CalderAnalysisSnapshotDto? {
        conn.prepareStatement(
            """
            SELECT decision_json FROM commercial_decision
            WHERE tenant_id = ? AND decision_id = ? AND executive_instance_id = 'calder-portal-analysis'
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, analysisId)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    // A stored snapshot that no longer decodes is treated the same as a missing
                    // one and gives null, not an exception.
                    return runCatching {
                        json.decodeFromString(CalderAnalysisSnapshotDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull()
                } else return null
            }
        }
    }

    private fun listSnapshotRows(query: String, tenantId: String, conn: Connection): List<CalderAnalysisSnapshotSummaryDto> {
        conn.prepareStatement(query).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val result = mutableListOf<CalderAnalysisSnapshotSummaryDto>()
                while (rs.next()) {
                    // Rows that fail to decode are skipped, so the summary list can be shorter
                    // than the query result. The query must bind the tenant as its only parameter
                    // and select decision_json.
                    val dto = runCatching {
                        json.decodeFromString(CalderAnalysisSnapshotDto.serializer(), rs.getString("decision_json"))
                    }.getOrNull() ?: continue
                    result += CalderAnalysisSnapshotSummaryDto(
                        dto.analysisId,
                        dto.title,
                        dto.context.asOfPeriod,
                        dto.context.currency,
                        dto.report.metrics.cashOnHand,
                        dto.report.metrics.totalMonthlyRevenue,
                        dto.report.metrics.netMonthlyBurn,
                        dto.report.metrics.runwayMonthsLinear,
                        dto.report.metrics.healthStatus,
                        dto.createdAt,
                    )
                }
                return result
            }
        }
    }

    private fun loadSavedContextRow(tenantId: String, conn: Connection): CalderFinancialContextDto? {
        conn.prepareStatement(
            """
            SELECT fact_json FROM company_fact
            WHERE tenant_id = ? AND fact_id = ? AND domain = 'FINANCE_CONTEXT'
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, tenantId)
            // The fact id is derived from the tenant, so each tenant has at most one finance
            // context row that this lookup can find.
            ps.setString(2, contextFactId(tenantId))
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    return runCatching {
                        json.decodeFromString(CalderFinancialContextDto.serializer(), rs.getString("fact_json"))
                    }.getOrNull()
                } else return null
            }
        }
    }

    private fun persistContextRow(now: String, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = 'FINANCE_CONTEXT', classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, now)
            ps.setString(2, encoded)
            ps.setString(3, factId)
            ps.setString(4, tenantId)
            ps.executeUpdate()
        }
        // Same update-then-insert upsert as saveAnalysisRow. The update also resets domain,
        // classification and freshness, so an existing fact with this id is turned into the
        // current finance context.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, 'FINANCE_CONTEXT', 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, factId)
                ps.setString(2, tenantId)
                ps.setString(3, now)
                ps.setString(4, encoded)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Replaces one import's rows for a tenant: first deletes every row already tagged with this
     * importId, then upserts each incoming row keyed by tenant and sourceRef. A sourceRef already
     * stored under another import is moved to this importId instead of duplicated. Statements are
     * prepared once per row; an empty list just clears the import.
     */
    private fun syncLedgerRows(rows: List<FinanceImportService.StoredRow>, tenantId: String, importId: String, now: String, conn: Connection) {
        conn.prepareStatement("DELETE FROM finance_import_row WHERE tenant_id = ? AND import_id = ?").use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, importId)
            ps.executeUpdate()
        }
        rows.forEach { row ->
            val encoded = json.encodeToString(FinanceImportService.StoredRow.serializer(), row)
            // Built from sourceRef and amount only, so two rows that share both get the same hash
            // even if other fields differ. An amount of 12.5 with ref "r1" gives "hash-r1-12.5".
            val rowHash = "hash-${row.sourceRef}-${row.amount}"
            val updated = conn.prepareStatement(
                """
                UPDATE finance_import_row
                SET import_id = ?, row_hash = ?, imported_at = ?, row_json = ?
                WHERE tenant_id = ? AND source_ref = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, importId)
                ps.setString(2, rowHash)
                ps.setString(3, now)
                ps.setString(4, encoded)
                ps.setString(5, tenantId)
                ps.setString(6, row.sourceRef)
                ps.executeUpdate()
            }
            // Zero rows updated means this tenant has never stored this sourceRef, so it is
            // inserted. The update-then-insert pair is not atomic by itself.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO finance_import_row
                    (tenant_id, source_ref, import_id, row_hash, imported_at, row_json)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                ).use { ps ->
                    ps.setString(1, tenantId)
                    ps.setString(2, row.sourceRef)
                    ps.setString(3, importId)
                    ps.setString(4, rowHash)
                    ps.setString(5, now)
                    ps.setString(6, encoded)
                    ps.executeUpdate()
                }
            }
        }
    }
}
