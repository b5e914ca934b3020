package app.host.commercial

import app.host.persistence.Database
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json

class CalderXeroIntegrationService(
    private val db: Database,
) {
    /**
     * Unknown keys are ignored so stored payloads written with extra fields still decode; defaults
     * are encoded so every field is persisted explicitly.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val secureRandom = SecureRandom()

    companion object {
        val REQUIRED_GRANULAR_READ_ONLY_SCOPES: List<String> = listOf()
    }

    private fun toConnectionStateDto(
        record: StoredXeroConnectionRecord,
        liveOAuthConfigured: Boolean,
    ): CalderXeroConnectionStateDto {
        // Prefer the organisation matching the stored selection, then any organisation flagged as selected.
        val selectedOrg = record.availableOrganisations.firstOrNull { it.xeroTenantId == record.selectedOrganisationId }
            ?: record.availableOrganisations.firstOrNull { it.selected }
        return CalderXeroConnectionStateDto(
            tenantId = record.tenantId,
            status = record.status,
            connectionMode = record.connectionMode,
            liveOAuthConfigured = liveOAuthConfigured,
            connected = record.connected,
            reconnectRequired = record.reconnectRequired,
            organisation = selectedOrg,
            availableOrganisations = record.availableOrganisations,
            grantedScopes = record.grantedScopes.ifEmpty { REQUIRED_GRANULAR_READ_ONLY_SCOPES },
            tokenExpiresAt = record.tokenExpiresAtEpochMs?.let { Instant.ofEpochMilli(it).toString() },
            tokenRotationCount = record.tokenRotationCount,
            lastSyncedAt = record.lastSyncedAt,
            lastSyncStatus = record.lastSyncStatus,
            importedPeriod = record.importedPeriod,
            periodsCovered = record.periodsCovered,
            syncedRecordCount = record.syncedRecordCount,
            latestSyncCounts = record.latestSyncCounts,
            syncCheckpoint = record.syncCheckpoint,
            reconciliationPassed = record.reconciliationPassed,
            cashVerifiedFromXero = record.cashVerifiedFromXero,
            reconciliationChecks = record.reconciliationChecks,
            reconciliationWarnings = record.reconciliationWarnings,
            materialChanges = record.materialChanges,
            chartOfAccounts = record.chartOfAccounts,
            syncHistory = record.syncHistory,
            autoSyncEnabled = record.autoSyncEnabled,
            autoSyncIntervalMinutes = record.autoSyncIntervalMinutes,
            nextScheduledSyncAt = record.nextScheduledSyncAt,
            aiDataGovernance = buildAiDataGovernance(),
            updatedAt = record.updatedAt,
        )
    }

    private fun saveOAuthAttempt(tenantId: String, attempt: StoredOAuthAttempt) {
        // Only the first 36 characters of the tenant id go into the row id, so one row per tenant
        // is overwritten on each new attempt rather than accumulating.
        val factId = "calder-xero-oauth-${tenantId.take(36)}"
        val now = Instant.now().toString()
        val encoded = json.encodeToString(StoredOAuthAttempt.serializer(), attempt)
        db.withConnection { connection ->
            connection.prepareStatement(
                """
                INSERT INTO host_facts(
                    id, fact_type, subject_id, customer_tenant_id, import_batch_id,
                    payload_json, classification, source, source_reference, recorded_at, updated_at
                ) VALUES (?, 'CALDER_XERO_OAUTH_ATTEMPT', ?, ?, NULL, ?,
                    'CONFIDENTIAL', 'CONNECTOR', 'xero-oauth-state', ?, ?)
                ON CONFLICT(id) DO UPDATE SET payload_json = excluded.payload_json, updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, tenantId)
                insert.setString(4, encoded)
                insert.setString(5, now)
                insert.setString(6, now)
                insert.executeUpdate()
            }
        }
    }

    private fun loadOAuthAttempt(tenantId: String): StoredOAuthAttempt? {
        // The id is built exactly as in saveOAuthAttempt; change both together or saved attempts
        // will no longer be found.
        val factId = "calder-xero-oauth-${tenantId.take(36)}"
        return db.withConnection { connection ->
            connection.prepareStatement(
                """
                SELECT payload_json
                FROM host_facts
                WHERE id = ? AND customer_tenant_id = ? AND fact_type = 'CALDER_XERO_OAUTH_ATTEMPT'
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, factId)
                // Scoping by customer_tenant_id as well as the derived id keeps two tenants whose
                // ids share their first 36 characters from reading each other's attempt.
                statement.setString(2, tenantId)
                statement.executeQuery().use { rows ->
                    if (!rows.next()) return@withConnection null
                    json.decodeFromString(StoredOAuthAttempt.serializer(), rows.getString("payload_json"))
                }
            }
        }
    }

    private fun saveConnectionRecord(tenantId: String, record: StoredXeroConnectionRecord) {
        // Same truncated-id scheme as the OAuth attempt, with a different prefix so the two fact
        // types never collide on the same row.
        val factId = "calder-xero-conn-${tenantId.take(36)}"
        val encoded = json.encodeToString(StoredXeroConnectionRecord.serializer(), record)
        db.withConnection { connection ->
            connection.prepareStatement(
                """
                INSERT INTO host_facts(
                    id, fact_type, subject_id, customer_tenant_id, import_batch_id,
                    payload_json, classification, source, source_reference, recorded_at, updated_at
                ) VALUES (?, 'CALDER_XERO_CONNECTOR_RECORD', ?, ?, NULL, ?,
                    'CONFIDENTIAL', 'CONNECTOR', 'xero-connection', ?, ?)
                ON CONFLICT(id) DO UPDATE SET payload_json = excluded.payload_json, updated_at = excluded.updated_at
                """.trimIndent(),
            ).use { insert ->
                insert.setString(1, factId)
                insert.setString(2, tenantId)
                insert.setString(3, tenantId)
                insert.setString(4, encoded)
                // A record without updatedAt gets the current time, but each column calls
                // Instant.now() on its own, so recorded_at and updated_at can differ by a few
                // microseconds.
                insert.setString(5, record.updatedAt ?: Instant.now().toString())
                insert.setString(6, record.updatedAt ?: Instant.now().toString())
                insert.executeUpdate()
            }
        }
    }

    private fun loadConnectionRecord(tenantId: String): StoredXeroConnectionRecord {
        val factId = "calder-xero-conn-${tenantId.take(36)}"
        return db.withConnection { connection ->
            connection.prepareStatement(
                """
                SELECT payload_json FROM host_facts
                WHERE id = ? AND customer_tenant_id = ? AND fact_type = 'CALDER_XERO_CONNECTOR_RECORD'
                """.trimIndent(),
            ).use { select ->
                select.setString(1, factId)
                // Filtering on customer_tenant_id and fact_type as well as id means a row for
                // another tenant or type under the same id is treated as absent.
                select.setString(2, tenantId)
                select.executeQuery().use { rows ->
                    if (rows.next()) {
                        return@withConnection json.decodeFromString(StoredXeroConnectionRecord.serializer(), rows.getString("payload_json"))
                    }
                }
            }
            // With no stored row this returns a fresh disconnected DEMO record instead of null, so
            // callers always get a record; nothing is written until it is saved.
            StoredXeroConnectionRecord(
                tenantId = tenantId,
                status = "DISCONNECTED",
                connectionMode = "DEMO",
                connected = false,
                reconnectRequired = false,
            )
        }
    }

    /**
     * Base64url without padding keeps the token safe in URLs and form bodies; 32 bytes give a
     * 43-character token.
     */
    private fun generateUrlSafeToken(byteLen: Int): String {
        val bytes = ByteArray(byteLen)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * PKCE S256: SHA-256 of the verifier's ASCII bytes, base64url-encoded without padding, so a
     * 32-byte digest always yields 43 characters.
     */
    private fun pkceS256Challenge(codeVerifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(StandardCharsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)

    /**
     * Rounds to two decimal places half-up via roundToLong, e.g. 2.345 becomes 2.35 only if the
     * product 234.5 is exact in binary; values beyond Long range clamp.
     */
    private fun round2(v: Double): Double =
        (v * 100.0).roundToLong() / 100.0
}
