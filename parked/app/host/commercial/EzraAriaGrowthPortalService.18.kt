package app.host.commercial

import app.host.persistence.Database
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * The clock and env parameters can be replaced, which lets tests fix the timestamps written to
 * rows.
 */
class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
    env: (String) -> String? = { System.getenv(it) }
) {
    // encodeDefaults writes fields that still hold their default values, so stored state always
    // carries every field.
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Builds the three seed handoffs, CALDER to ARIA, ARIA to EZRA and EZRA to ARIA, all stamped
    // with the same nowIso.
    private fun defaultHandoffs(nowIso: String, ezra: EzraWorkspaceState, aria: AriaWorkspaceState): List<CrossExecutiveHandoffRecord> {
        // Falls back to a fixed campaign ID when ARIA has no campaigns, so the handoff URI is
        // never left without an ID.
        val campaignId = aria.campaigns.firstOrNull()?.campaignId ?: "camp-calder-nz-launch-2026"
        val briefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01"
        // Counts only the posts whose quality audit passed, and that same number appears in both
        // the title and the summary of the third handoff.
        val passPostsCount = ezra.posts.count { it.qualityAudit.passed }

        return listOf(
            CrossExecutiveHandoffRecord(
                "ho-calder-aria-init",
                "calder",
                "aria",
                "Approved CALDER Commercial Pricing & Revolut Live Readiness",
                "calder://pricing/exec-calder/nzd-29900-month",
                "VERIFIED",
                "CALDER confirmed live Revolut checkout at NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% GST for NZ customers) and $0.00 unapproved ad spend guardrail.",
                nowIso
            ),
            CrossExecutiveHandoffRecord(
                "ho-aria-ezra-init",
                "aria",
                "ezra",
                "Target ICP Segments & UTM Acquisition Funnel",
                "aria://campaigns/$campaignId",
                "DELIVERED",
                "ARIA defined 3 ICP segments and UTM acquisition path targeting NZ Founder-Led SMEs and Fractional CFOs.",
                nowIso
            ),
            CrossExecutiveHandoffRecord(
                "ho-ezra-aria-init",
                "ezra",
                "aria",
                "Audited LinkedIn Campaign Posts ($passPostsCount passing quality gates)",
                "ezra://briefs/$briefId",
                "QUALITY_AUDITED_PASSED",
                "EZRA delivered $passPostsCount quality-audited LinkedIn posts and publishing schedule aligned to ARIA's UTM conversion links.",
                nowIso
            )
        )
    }

    // Returns the decoded state for the tenant's growth conversation. When no row matches, the
    // block yields null, which is then cast to T.
    private inline fun <reified T> loadDecisionState(tenantId: String, executiveInstanceId: String): T {
        @Suppress("UNCHECKED_CAST")
        return database.withConnection { conn ->
            conn.prepareStatement(
                """
                SELECT decision_state
                FROM conversation
                WHERE tenant_id = ? AND executive_instance_id = ? AND source_kind = 'EZRA_ARIA_GROWTH'
                  AND conversation_id = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, executiveInstanceId)
                // Each tenant has a single growth conversation, keyed "conv-growth-<tenantId>" and
                // scoped to this executive instance and the EZRA_ARIA_GROWTH source.
                ps.setString(3, "conv-growth-$tenantId")
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        // Unknown keys in the stored JSON are ignored, so rows written with extra
                        // fields still decode.
                        json.decodeFromString(serializer<T>(), rs.getString(1))
                    } else {
                        null
                    }
                }
            }
        } as T
    }

    private inline fun <reified T> saveDecisionState(tenantId: String, executiveInstanceId: String, decisionIdPrefix: String, state: T) {
        // This ID is matched against conversation_id, so it must equal the conversation's stored
        // ID for the update to change any row.
        val decisionId = "$decisionIdPrefix-$tenantId"
        val serialized = json.encodeToString(state)
        val nowIso = clock().toString()
        
        // Update only: if no row matches, nothing is written and no error is raised.
        database.transaction { conn ->
            conn.prepareStatement(
                "UPDATE conversation SET decision_state = ?, updated_at = ? WHERE conversation_id = ? AND tenant_id = ? AND executive_instance_id = ? AND source_kind = 'EZRA_ARIA_GROWTH'"
            ).use { ps ->
                ps.setString(1, serialized)
                ps.setString(2, nowIso)
                ps.setString(3, decisionId)
                ps.setString(4, tenantId)
                ps.setString(5, executiveInstanceId)
                ps.executeUpdate()
            }
        }
    }

    private fun recordCompanyFact(tenantId: String, factId: String, domain: String, payloadJson: String, observedAt: String) {
        database.transaction { conn ->
            val updated = conn.prepareStatement(
                """
                UPDATE company_fact
                SET freshness = 'CURRENT', observed_at = ?, fact_json = ?
                WHERE fact_id = ? AND tenant_id = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, observedAt)
                ps.setString(2, payloadJson)
                ps.setString(3, factId)
                ps.setString(4, tenantId)
                ps.executeUpdate()
            }
            // Upsert inside one transaction: the update runs first, and only when it touched no
            // row is the fact inserted as INTERNAL_GOVERNED and CURRENT. A fact ID that already
            // exists keeps its domain and classification.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO company_fact (
                        fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json
                    ) VALUES (?, ?, ?, 'INTERNAL_GOVERNED', 'CURRENT', ?, ?)
                    """.trimIndent()
                ).use { ps ->
                    ps.setString(1, factId)
                    ps.setString(2, tenantId)
                    ps.setString(3, domain)
                    ps.setString(4, observedAt)
                    ps.setString(5, payloadJson)
                    ps.executeUpdate()
                }
            }
        }
    }

    private fun recordCommercialAudit(tenantId: String, eventType: String, aggregateType: String, aggregateId: String, actorAccountId: String) {
        val nowIso = clock().toString()
        // Keeps the first 12 characters of a random UUID, for example "caud-3f2a9c1e-7b4d".
        val eventId = "caud-${UUID.randomUUID().toString().take(12)}"
        // Each value goes through json.encodeToString so quotes and backslashes are escaped into
        // valid JSON string literals. Key order is fixed, so the same inputs always give the same
        // text and the same hash. aggregateType is not part of the payload.
        val payload = """{"tenantId":${json.encodeToString(tenantId)},"eventType":${json.encodeToString(eventType)},"aggregateId":${json.encodeToString(aggregateId)},"actorAccountId":${json.encodeToString(actorAccountId)},"occurredAt":${json.encodeToString(nowIso)}}"""
        // The hash covers exactly the stored payload_json text, so any later edit to that column
        // no longer matches content_hash.
        val hash = sha256Hex(payload)

        database.transaction { conn ->
            conn.prepareStatement(
                """
                INSERT INTO commercial_audit_event (
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, eventId)
                ps.setString(2, tenantId)
                ps.setString(3, eventType)
                ps.setString(4, aggregateType)
                ps.setString(5, aggregateId)
                ps.setString(6, payload)
                ps.setString(7, hash)
                ps.setString(8, nowIso)
                ps.executeUpdate()
            }
        }
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Two lowercase hex digits per byte, so the result is always 64 characters for SHA-256.
        return digest.digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
    }

    companion object

    private data class FiveTuple(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
        val fifth: String
    )
}
