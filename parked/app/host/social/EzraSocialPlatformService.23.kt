package app.host.social

import app.host.persistence.Database
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EzraSocialPlatformService(
  private val database: Database,
  private val clock: () -> Instant,
  private val connector: SocialPublishingConnector,
  private val facebookConnector: MetaSocialPublishingConnector,
) {
  companion object {
    private const val DECISION_ID_PREFIX = "ezra-soc-exec-"
    private const val EXECUTIVE_ID = "ezra-social-execution-platform"
  }

  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  /**
   * On a hit, connector statuses, channels, accounts and post variants are rebuilt from current
   * state but not saved here; only a freshly seeded aggregate is persisted.
   */
  private fun getOrSeedAggregate(tenantId: String): StoredSocialPlatformAggregate {
    val existing = loadAggregate(tenantId)
    if (existing != null) {
      val nowIso = clock().toString()
      // Connection status is re-queried on every load, so the stored provider configs are
      // overwritten by live values in the returned copy.
      val refreshedLinkedIn = connector.connectionStatus(tenantId, existing.providerConfig)
      val refreshedMeta = facebookConnector.metaConnectionStatus(tenantId, existing.metaProviderConfig)

      val channels = ensureMultiChannelList(
        tenantId = tenantId,
        existingChannels = existing.channels,
        founderControls = existing.founderControls,
        updatedAt = nowIso,
      )
      // Accounts are derived after channels because they take the reconciled channel list, not the
      // stored one.
      val accounts = ensureMultiChannelAccounts(
        tenantId = tenantId,
        channels = channels,
        linkedInConfig = refreshedLinkedIn,
        metaConfig = refreshedMeta,
        updatedAt = nowIso,
      )
      val posts = existing.posts.map { post ->
        ensurePostHasMultichannelVariants(tenantId, post, channels, accounts, existing.assets)
      }
      return existing.copy(
        channels = channels,
        accounts = accounts,
        providerConfig = refreshedLinkedIn,
        metaProviderConfig = refreshedMeta,
        posts = posts,
      )
    }
    val seeded = seedDefaultAggregate(tenantId)
    saveAggregate(tenantId, seeded)
    return seeded
  }

  private fun loadAggregate(tenantId: String): StoredSocialPlatformAggregate? {
    return database.withConnection { connection ->
      connection.prepareStatement(
        """
        SELECT decision_json
        FROM commercial_decision
        WHERE tenant_id = ? AND executive_instance_id = ?
        ORDER BY decided_at DESC
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, tenantId)
        statement.setString(2, EXECUTIVE_ID)
        statement.executeQuery().use { rs ->
          if (!rs.next()) return@withConnection null
          // A null decision_json counts as no aggregate; the caller then seeds and saves a fresh
          // default.
          val raw = rs.getString("decision_json") ?: return@withConnection null
          // A stored payload that no longer decodes is treated as missing.
          return@use runCatching { json.decodeFromString<StoredSocialPlatformAggregate>(raw) }.getOrNull()
        }
      }
    }
  }

  private fun saveAggregate(tenantId: String, agg: StoredSocialPlatformAggregate) {
    // One decision row per tenant: the id is the prefix plus tenantId, so saves overwrite rather
    // than accumulate.
    val decisionId = DECISION_ID_PREFIX + tenantId
    val payload = json.encodeToString(agg)
    val nowIso = clock().toString()
    // Update-then-insert runs in one transaction so a missed update falls through to creating the
    // row.
    database.transaction { connection ->
      val updated = connection.prepareStatement(
        """
        UPDATE commercial_decision
        SET decided_at = ?, decision_json = ?
        WHERE decision_id = ? AND tenant_id = ?
        """.trimIndent(),
      ).use { update ->
        update.setString(1, nowIso)
        update.setString(2, payload)
        update.setString(3, decisionId)
        update.setString(4, tenantId)
        update.executeUpdate()
      }
      if (updated == 0) {
        connection.prepareStatement(
          """
          INSERT INTO commercial_decision (
              decision_id, tenant_id, executive_instance_id, decided_at, decision_json
          ) VALUES (?, ?, ?, ?, ?)
          """.trimIndent(),
        ).use { insert ->
          insert.setString(1, decisionId)
          insert.setString(2, tenantId)
          insert.setString(3, EXECUTIVE_ID)
          insert.setString(4, nowIso)
          insert.setString(5, payload)
          insert.executeUpdate()
        }
      }
    }
  }

  private fun buildAuditEvent(
    tenantId: String,
    actorId: String,
    entityId: String,
    action: String,
    result: String,
    details: String = "",
  ): SocialAuditEvent {
    // The same instant stamps both the event body and occurred_at, so the stored hash covers the
    // recorded time.
    val nowIso = clock().toString()
    val event = SocialAuditEvent(
      auditId = "saud-" + UUID.randomUUID().toString().take(12),
      tenantId = tenantId,
      actorId = actorId,
      timestampUtc = nowIso,
      entityId = entityId,
      action = action,
      result = result,
      details = details,
    )
    val payloadJson = json.encodeToString(event)
    // The hash is taken over the exact JSON stored in payload_json, letting the row be checked
    // against its content.
    val hash = sha256Hex(payloadJson)
    database.transaction { connection ->
      connection.prepareStatement(
        """
        INSERT INTO commercial_audit_event (
            event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { insert ->
        insert.setString(1, event.auditId)
        insert.setString(2, tenantId)
        insert.setString(3, action)
        insert.setString(4, "EZRA_SOCIAL_PLATFORM")
        insert.setString(5, entityId)
        insert.setString(6, payloadJson)
        insert.setString(7, hash)
        insert.setString(8, nowIso)
        insert.executeUpdate()
      }
    }
    return event
  }

  private fun computeIdempotencyKey(
    tenantId: String,
    postId: String,
    version: Int,
    title: String,
    body: String,
  ): String {
    // Fields are joined with "|", so a title or body containing "|" can shift field boundaries and
    // still yield the same canonical string.
    val canonical = listOf(tenantId, postId, version.toString(), title, body).joinToString("|")
    // Only the first 16 hex chars (64 bits) of the digest are kept; any change to version, title
    // or body gives a new key.
    return "idem-$postId-v$version-${sha256Hex(canonical).take(16)}"
  }

  private fun computeChannelIdempotencyKey(
    tenantId: String,
    postId: String,
    provider: SocialProviderType,
    version: Int,
    title: String,
    body: String,
  ): String {
    val providerName = provider.name.lowercase(Locale.ROOT)
    // The provider is included so each channel of the same post version gets a distinct key.
    val canonical = listOf(tenantId, postId, provider.name, version.toString(), title, body).joinToString("|")
    return "idem-$postId-$providerName-v$version-${sha256Hex(canonical).take(16)}"
  }

  private fun sanitizeCopy(input: String): String {
    return input
      .replace("\u2014", ", ")
      .replace("\u2013", "-")
      .replace("--", ", ")
      .trim()
  }

  private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
    // Two lowercase hex digits per byte give a 64-character string for SHA-256.
    return digest.joinToString("") { b -> "%02x".format(b) }
  }
}
