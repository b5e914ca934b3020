/*
 * Keeps prepared outbound messages in one table. Each row stores the full record as JSON, and it
 * copies the intent id, the content hashes and the preparation time into columns so they can be
 * filtered and sorted. The load methods read only the JSON column and decode it with the same
 * codec that upsert wrote it with, so the columns serve only for lookup and ordering.
 */
package app.host.persistence

import app.shared.domain.PreparedOutboundMessage

import kotlinx.serialization.json.Json

/** Prepared outbound message persistence. */

/**
 * Stores prepared outbound messages keyed by prepared message id, with the full record kept as JSON
 * alongside its content hashes.
 */
class PreparedMessageRepository(private val db: Database) {
  /**
   * Must stay compatible with what upsert encodes, because every load method decodes rows with
   * this same instance.
   */
  private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

  /**
   * Returns the row count from executeUpdate. On a conflict it overwrites the hashes, the time and
   * the JSON but leaves outreach_intent_id as it was first inserted.
   */
  fun upsert(record: PreparedOutboundMessage): Int = db.withConnection { c ->
    c.prepareStatement(
      """INSERT INTO prepared_outbound_message(prepared_message_id, outreach_intent_id,
               subject_hash, plain_text_hash, html_hash, prepared_at, record_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(prepared_message_id) DO UPDATE SET
                 subject_hash = excluded.subject_hash, plain_text_hash = excluded.plain_text_hash,
                 html_hash = excluded.html_hash, prepared_at = excluded.prepared_at,
                 record_json = excluded.record_json"""
    ).use { ps ->
      ps.setString(1, record.preparedMessageId)
      ps.setString(2, record.outreachIntentId)
      ps.setString(3, record.subjectHash)
      ps.setString(4, record.plainTextHash)
      ps.setString(5, record.htmlHash)
      // Stored as text, so the ORDER BY prepared_at in the load methods sorts by this string form.
      ps.setString(6, record.preparedAt.toString())
      // The full record is stored as well, so fields that have no column of their own survive a
      // round trip.
      ps.setString(7, json.encodeToString(PreparedOutboundMessage.serializer(), record))
      ps.executeUpdate()
    }
  }

  /**
   * Returns an empty list when no row matches the intent id. Matching uses the stored column, not
   * the intent id inside the JSON.
   */
  fun loadByIntent(outreachIntentId: String): List<PreparedOutboundMessage> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT record_json FROM prepared_outbound_message WHERE outreach_intent_id = ? ORDER BY prepared_at ASC"
    ).use { ps ->
      ps.setString(1, outreachIntentId)
      ps.executeQuery().use { rs ->
        buildList { while (rs.next()) add(json.decodeFromString(PreparedOutboundMessage.serializer(), rs.getString(1))) }
      }
    }
  }

  /**
   * prepared_message_id is the upsert conflict target, so at most one row can match. A missing id
   * gives null.
   */
  fun loadById(preparedMessageId: String): PreparedOutboundMessage? = db.withConnection { c ->
    c.prepareStatement(
      "SELECT record_json FROM prepared_outbound_message WHERE prepared_message_id = ?"
    ).use { ps ->
      ps.setString(1, preparedMessageId)
      ps.executeQuery().use { rs ->
        if (rs.next()) json.decodeFromString(PreparedOutboundMessage.serializer(), rs.getString(1)) else null
      }
    }
  }

  /**
   * Reads every stored message with no filter, oldest prepared_at text first.
   */
  fun loadAll(): List<PreparedOutboundMessage> = db.withConnection { c ->
    c.createStatement().executeQuery(
      "SELECT record_json FROM prepared_outbound_message ORDER BY prepared_at ASC"
    ).use { rs ->
      buildList { while (rs.next()) add(json.decodeFromString(PreparedOutboundMessage.serializer(), rs.getString(1))) }
    }
  }
}
