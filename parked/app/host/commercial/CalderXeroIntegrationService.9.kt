package app.host.commercial

import java.sql.Connection
import java.util.Collections
import kotlin.math.abs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CalderXeroIntegrationService {
    /**
     * ignoreUnknownKeys lets stored fact_json carrying extra fields still decode. encodeDefaults
     * writes defaulted fields such as consumed into the stored JSON too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Undecodable stored JSON yields null instead of failing.
    private fun loadOAuthAttemptRow(factId: String, tenantId: String, conn: Connection): StoredOAuthAttempt? =
        conn.prepareStatement("SELECT fact_json FROM company_fact WHERE fact_id = ? AND tenant_id = ?").use { ps ->
            ps.setString(1, factId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs ->
                if (rs.next()) runCatching { json.decodeFromString(StoredOAuthAttempt.serializer(), rs.getString("fact_json")) }.getOrNull() else null
            }
        }

    // Updates the stored fact and inserts it when no row exists yet.
    private fun saveOAuthAttemptRow(now: String, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = ?, classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, "calder_xero_oauth_attempt")
            ps.setString(2, now)
            ps.setString(3, encoded)
            ps.setString(4, factId)
            ps.setString(5, tenantId)
            ps.executeUpdate()
        }
        // The insert runs only when the update matched no row for this fact_id and tenant_id. Both
        // statements must write the same domain string.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, ?, 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, "calder_xero_oauth_attempt")
                insert.setString(4, now)
                insert.setString(5, encoded)
                insert.executeUpdate()
            }
        }
    }

    // Undecodable stored JSON yields null instead of failing.
    private fun loadConnectionRecordRow(factId: String, tenantId: String, conn: Connection): StoredXeroConnectionRecord? =
        conn.prepareStatement("SELECT fact_json FROM company_fact WHERE fact_id = ? AND tenant_id = ?").use { ps ->
            ps.setString(1, factId)
            ps.setString(2, tenantId)
            ps.executeQuery().use { rs ->
                if (rs.next()) runCatching { json.decodeFromString(StoredXeroConnectionRecord.serializer(), rs.getString("fact_json")) }.getOrNull() else null
            }
        }

    // Updates the stored fact and inserts it when no row exists yet.
    private fun saveConnectionRecordRow(record: StoredXeroConnectionRecord, encoded: String, factId: String, tenantId: String, conn: Connection) {
        val updated = conn.prepareStatement(
            """
            UPDATE company_fact
            SET domain = ?, classification = 'FACT', freshness = 'CURRENT', observed_at = ?, fact_json = ?
            WHERE fact_id = ? AND tenant_id = ?
            """.trimIndent()
        ).use { ps ->
            ps.setString(1, "calder_xero_connection")
            ps.setString(2, record.updatedAt)
            ps.setString(3, encoded)
            ps.setString(4, factId)
            ps.setString(5, tenantId)
            ps.executeUpdate()
        }
        // The insert runs only when the update matched no row. observed_at comes from
        // record.updatedAt in both statements, so the two paths store the same timestamp.
        if (updated == 0) {
            conn.prepareStatement(
                """
                INSERT INTO company_fact
                (fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json)
                VALUES (?, ?, ?, 'FACT', 'CURRENT', ?, ?)
                """.trimIndent()
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, "calder_xero_connection")
                insert.setString(4, record.updatedAt)
                insert.setString(5, encoded)
                insert.executeUpdate()
            }
        }
    }

    /**
     * This gives two lowercase hex digits per byte. Negative bytes print as their unsigned value,
     * so -1 becomes "ff".
     */
    private fun formatHexByte(byte: Byte): CharSequence = "%02x".format(byte)

    private fun isOpexPrefix1(n: String) = n.startsWith("OPEX_")
    private fun isOpexPrefix2(n: String) = n.startsWith("OPEX_")
    private fun isOpexPayroll1(n: String) = n == "OPEX_PAYROLL"
    private fun isOpexPayroll2(n: String) = n == "OPEX_PAYROLL"
    private fun isOpexCloudSoftware1(n: String) = n == "OPEX_CLOUD_SOFTWARE"
    private fun isOpexCloudSoftware2(n: String) = n == "OPEX_CLOUD_SOFTWARE"
    private fun isOpexSalesMarketing1(n: String) = n == "OPEX_SALES_MARKETING"
    private fun isOpexSalesMarketing2(n: String) = n == "OPEX_SALES_MARKETING"

    /**
     * Expiry and creation are stored as epoch milliseconds. consumed defaults to false, so JSON
     * without that key decodes as an unconsumed attempt.
     */
    @Serializable
    data class StoredOAuthAttempt(
        val attemptId: String,
        val tenantId: String,
        val accountId: String,
        val stateHash: String,
        val verifierSecretRef: String,
        val redirectUri: String,
        val connectionMode: String,
        val liveOAuthConfigured: Boolean,
        val requestedScopes: List<String>,
        val createdAtEpochMs: Long,
        val expiresAtEpochMs: Long,
        val consumed: Boolean = false,
    )

    private data class ParsedTrialBalance(
        val totalDebits: Double,
        val totalCredits: Double,
        val rowCount: Int,
        val reportedNetProfitByPeriod: Map<String, Double>,
    )

    companion object {
        /**
         * This list is empty and immutable, so calling add on it throws.
         */
        val REQUIRED_GRANULAR_READ_ONLY_SCOPES: List<String> = Collections.emptyList<String>()
    }

    private fun buildMaterialChange(
        priorPeriod: String,
        currentPeriod: String,
        key: String,
        label: String,
        priorVal: Double,
        currVal: Double,
        explanation: String,
        isPctMetric: Boolean = false,
    ): CalderXeroMaterialChangeDto {
        // The delta is rounded before the percentage is taken, so deltaPct is computed from the
        // two-decimal delta.
        val delta = round2(currVal - priorVal)
        // For percentage metrics, or when the prior value is zero, deltaPct holds the absolute
        // delta rather than a percentage. Example: prior 200, current 250 gives delta 50 and
        // deltaPct 25.0. Prior 0, current 80 gives deltaPct 80.0.
        val deltaPct = if (!isPctMetric && abs(priorVal) > 0.0) round2((delta / abs(priorVal)) * 100.0) else delta
        // Moves within ±0.01 count as FLAT, so rounding residue from round2 never reads as UP or
        // DOWN.
        val direction = when {
            delta > 0.01 -> "UP"
            delta < -0.01 -> "DOWN"
            else -> "FLAT"
        }
        // A change is MATERIAL if either its relative move reaches 5 or its absolute move reaches
        // 5000. So prior 200,000 and current 204,000 (2%, 4000) stays NORMAL, while a move from 10
        // to 11 (10%) is MATERIAL.
        val materiality = if (abs(deltaPct) >= 5.0 || abs(delta) >= 5000.0) "MATERIAL" else "NORMAL"
        return CalderXeroMaterialChangeDto(key, label, priorPeriod, currentPeriod, round2(priorVal), round2(currVal), delta, deltaPct, direction, materiality, explanation)
    }
}
