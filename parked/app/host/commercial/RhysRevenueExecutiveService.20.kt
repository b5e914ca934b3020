package app.host.commercial

import java.sql.Connection
import kotlinx.serialization.json.Json

// Loads recent executive run records for a tenant, plus the companion checks for tenant identity and data classification.
class RhysRevenueExecutiveService(
    private val feature: String,
    private val genomeSchema: String,
    private val dataStore: JdbcRevenueAgentDataStore?,
    private val agentRegistry: RhysAgentRegistryService,
) {
    private val json = Json {
        // Stored run JSON may carry fields the record type lacks; they are ignored rather than
        // failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun clearExecutiveStore() {
        loadExecutiveRun(ECL_TENANT_ID)?.let { (runId, _) -> editExecutiveRun(runId) { null } }
    }

    companion object {
        const val ECL_TENANT_ID: String = "tnt-276ae49a56a663f4"

        private val corporateTenantIds: Set<String> = setOf(
            ECL_TENANT_ID,
            "corporate-ecl-orgo",
        )

        // Substrings that mark a record as synthetic test data.
        private val syntheticMarkers: List<String> = listOf(
            "demo",
            "mock",
            "fake",
            "sample",
            "synthetic",
            "placeholder",
            "not-real",
            "${"tenant-"}1",
        )

        fun isCorporateOrEclTenant(tenantId: String): Boolean {
            // Trimmed and lowercased first, so " TNT-276AE49A56A663F4 " still matches.
            val normalized = tenantId.trim().lowercase()
            return normalized in corporateTenantIds || normalized == ECL_TENANT_ID
        }

        fun classifyDataRecord(explicit: RhysDataClassification?, vararg textFields: String?): RhysDataClassification {
            // An explicit SYNTHETIC_TEST wins without scanning the text fields.
            if (explicit == RhysDataClassification.SYNTHETIC_TEST) return RhysDataClassification.SYNTHETIC_TEST
            // Null fields are skipped and the text is lowercased, so markers match regardless of
            // case.
            val scanned = textFields.filterNotNull().joinToString(" ").lowercase()
            val looksSynthetic = syntheticMarkers.any { marker -> scanned.contains(marker) }
            // A marker match overrides any explicit classification; with no match and no explicit
            // value the record counts as LIVE.
            return if (looksSynthetic) RhysDataClassification.SYNTHETIC_TEST else explicit ?: RhysDataClassification.LIVE
        }
    }

    private fun loadExecutiveRuns(tenantId: String, limit: Int = 20): List<RhysExecutiveRunRecord> =
        if (dataStore == null) {
            emptyList()
        } else {
            dataStore.withConnection { conn: Connection ->
                conn.prepareStatement(
                    "SELECT run_json FROM rhys_executive_run WHERE tenant_id = ? ORDER BY completed_at DESC",
                ).use { statement ->
                    statement.setString(1, tenantId)
                    statement.executeQuery().use { rows ->
                        buildList {
                            // Checks size before calling next(), so with limit 20 reading stops
                            // after the 20th row instead of advancing a 21st; a limit of zero or
                            // less returns an empty list.
                            while (rows.next() && size < limit) {
                                add(json.decodeFromString<RhysExecutiveRunRecord>(rows.getString(1)))
                            }
                        }
                    }
                }
            }
        }

}
