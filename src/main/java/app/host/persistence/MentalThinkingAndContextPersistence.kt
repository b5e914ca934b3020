/*
 * Shared helpers for the persistence layer: one JSON codec that tolerates unknown keys and writes
 * default values, a way to bind a string list as one JSON text parameter, and a deterministic
 * short hash of a string.
 */
package app.host.persistence

import java.sql.PreparedStatement
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Shared persistence codecs and helpers of the mental-thinking and context records. */

internal val mentalThinkingAndContextJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Binds the whole list as one JSON array string, so an empty list is stored as an empty array
 * rather than as SQL NULL.
 */
internal fun PreparedStatement.setStrList(index: Int, values: List<String>) {
  setString(index, mentalThinkingAndContextJson.encodeToString(ListSerializer(String.serializer()), values))
}

internal fun canonHash(value: String): String {
  // Builds a name-based (MD5) UUID, so the same text always gives the same UUID.
  val uuid = UUID.nameUUIDFromBytes(value.toByteArray(Charsets.UTF_8))
  // Keeps the first 12 characters of the UUID text: 8 hex digits, a hyphen and 3 more hex digits.
  return uuid.toString().take(12)
}
