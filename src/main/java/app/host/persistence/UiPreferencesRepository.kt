/*
 * Keeps one row of UI preferences in a local SQLite database, seeds it on first use from a legacy
 * JSON file, and serves reads and two kinds of writes. Every public method runs inside
 * db.transaction and calls ensureCurrent before readCurrent, so the row with singleton_id 1 exists
 * before it is read or updated. update checks an idempotency key against ui_preference_action,
 * rejects a stale expected revision and records each outcome. updateLegacy merges partial values
 * without those checks. Each real change raises the revision by one, and a no-op write keeps it.
 */
package app.host.persistence

import app.host.UiPreferences
import app.host.UiPreferencesSnapshot
import app.host.UiPreferencesUpdateRequest
import app.host.UiPreferencesUpdateResponse
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.File
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Types

/**
 * The legacy file is supplied as a lambda, so it is resolved only when the singleton row has to be
 * seeded.
 */
internal class UiPreferencesRepository(
    private val db: Database,
    private val legacyFile: () -> File,
) {
    init {
        // Construction fails for any dialect other than SQLITE.
        require(db.hostDialect == Dialect.SQLITE) {
            "UI preferences belong to a local Host profile"
        }
    }

    fun get(): UiPreferencesSnapshot = db.transaction { connection ->
        ensureCurrent(connection)
        readCurrent(connection)
    }

    /**
     * Returns Applied, Stale or IdempotencyConflict; a request that fails validation throws
     * IllegalArgumentException before any database work.
     */
    fun update(request: UiPreferencesUpdateRequest): UiPreferencesUpdateResult {
        require(request.isValidGovernedRequest() && request.preferences().validated() != null) {
            "invalid governed UI preference intent"
        }
        val key = requireNotNull(request.idempotencyKey)
        return db.transaction { connection ->
            ensureCurrent(connection)
            val current = readCurrent(connection)
            // The fingerprint covers every request field except the key, joined with the U+001F
            // control character. Two requests match only if every field renders to the same
            // string, and a null field renders as "null".
            val fingerprint = listOf(
                request.version,
                request.expectedRevision,
                request.appearance,
                request.textsize,
                request.welcomeSeen,
            ).joinToString("\u001F")
            // A reused key replays the recorded outcome only for an identical request
            val replay = readReplay(connection, key)
            if (replay != null) {
                // A replay returns the current snapshot, not the recorded one, along with the
                // recorded revision and changed flag and a final flag of true. A different
                // fingerprint under the same key yields IdempotencyConflict and leaves the stored
                // state unchanged.
                return@transaction if (replay.fingerprint == fingerprint) {
                    UiPreferencesUpdateResult.Applied(
                        UiPreferencesUpdateResponse.from(
                            current,
                            replay.operationRevision,
                            replay.changed,
                            true,
                        ),
                    )
                } else {
                    UiPreferencesUpdateResult.IdempotencyConflict
                }
            }
            // This check comes after the replay lookup, so a retry still replays even though its
            // expected revision is now behind. Example: a first call at revision 4 moved the row
            // to 5, and a retry with expectedRevision 4 replays instead of returning Stale(5).
            if (request.expectedRevision != current.revision) {
                return@transaction UiPreferencesUpdateResult.Stale(current.revision)
            }
            val desired = request.preferences()
            val changed = current.preferences() != desired
            // addExact throws ArithmeticException rather than wrapping past Long.MAX_VALUE.
            // Revision 7 with a change becomes 8; without a change it stays 7 and nothing is
            // written.
            val operationRevision = if (changed) Math.addExact(current.revision, 1L) else current.revision
            if (changed) {
                writeCurrent(connection, desired, operationRevision)
            }
            // The action row is inserted even for a no-op, so later retries with this key replay
            // rather than run again.
            connection.prepareStatement(
                """
                INSERT INTO ui_preference_action(idempotency_key, fingerprint, operation_revision, changed)
                VALUES (?, ?, ?, ?)
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, key)
                statement.setString(2, fingerprint)
                statement.setLong(3, operationRevision)
                statement.setInt(4, if (changed) 1 else 0)
                statement.executeUpdate()
            }
            // The response is built from desired and the new revision, without reading the row
            // back.
            UiPreferencesUpdateResult.Applied(
                UiPreferencesUpdateResponse.from(
                    UiPreferencesSnapshot(
                        appearance = desired.appearance,
                        textsize = desired.textsize,
                        welcomeSeen = desired.welcomeSeen,
                        revision = operationRevision,
                    ),
                    operationRevision,
                    changed,
                    false,
                ),
            )
        }
    }

    /**
     * A null field keeps the stored value, so this path can set fields but never clear them. It
     * takes no expected revision and records no idempotency entry.
     */
    fun updateLegacy(preferences: UiPreferences): UiPreferencesSnapshot {
        require(preferences.validated() != null) { "invalid UI preferences" }
        return db.transaction { connection ->
            ensureCurrent(connection)
            val current = readCurrent(connection)
            val desired = UiPreferences(
                appearance = preferences.appearance ?: current.appearance,
                textsize = preferences.textsize ?: current.textsize,
                welcomeSeen = preferences.welcomeSeen ?: current.welcomeSeen,
            )
            // Identical values return the stored snapshot unchanged, revision included.
            if (current.preferences() == desired) {
                current
            } else {
                val revision = Math.addExact(current.revision, 1L)
                writeCurrent(connection, desired, revision)
                UiPreferencesSnapshot(
                    appearance = desired.appearance,
                    textsize = desired.textsize,
                    welcomeSeen = desired.welcomeSeen,
                    revision = revision,
                )
            }
        }
    }

    /**
     * Seeds the singleton at revision 0 only when the row is missing. An existing row returns
     * early, so the legacy file is not consulted again.
     */
    private fun ensureCurrent(connection: Connection) {
        connection.prepareStatement("SELECT 1 FROM ui_preferences WHERE singleton_id = 1").use { statement ->
            statement.executeQuery().use { rows ->
                if (rows.next()) return
            }
        }
        val legacy = readLegacy()
        connection.prepareStatement(
            """
            INSERT INTO ui_preferences(singleton_id, appearance, textsize, welcome_seen, revision)
            VALUES (1, ?, ?, ?, 0)
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, legacy.appearance)
            statement.setString(2, legacy.textsize)
            statement.setNullableBoolean(3, legacy.welcomeSeen)
            statement.executeUpdate()
        }
    }

    private fun readCurrent(connection: Connection): UiPreferencesSnapshot =
        connection.prepareStatement(
            "SELECT appearance, textsize, welcome_seen, revision FROM ui_preferences WHERE singleton_id = 1",
        ).use { statement ->
            statement.executeQuery().use { rows ->
                check(rows.next()) { "UI preference singleton is missing" }
                // welcome_seen is a nullable integer, and getInt returns 0 for SQL NULL. wasNull
                // therefore separates null from false, and any nonzero value means true.
                val welcomeSeen = rows.getInt("welcome_seen").let { if (rows.wasNull()) null else it != 0 }
                UiPreferencesSnapshot(
                    appearance = rows.getString("appearance"),
                    textsize = rows.getString("textsize"),
                    welcomeSeen = welcomeSeen,
                    revision = rows.getLong("revision"),
                )
            }
        }

    private fun writeCurrent(
        connection: Connection,
        preferences: UiPreferences,
        revision: Long,
    ) {
        connection.prepareStatement(
            "UPDATE ui_preferences SET appearance = ?, textsize = ?, welcome_seen = ?, revision = ? WHERE singleton_id = 1",
        ).use { statement ->
            statement.setString(1, preferences.appearance)
            statement.setString(2, preferences.textsize)
            statement.setNullableBoolean(3, preferences.welcomeSeen)
            statement.setLong(4, revision)
            // Exactly one row must change; ensureCurrent, called earlier in the same transaction,
            // is what makes that hold.
            check(statement.executeUpdate() == 1) { "UI preference singleton was not updated" }
        }
    }

    /**
     * Returns null when the key has not been used before.
     */
    private fun readReplay(connection: Connection, key: String): Replay? =
        connection.prepareStatement(
            "SELECT fingerprint, operation_revision, changed FROM ui_preference_action WHERE idempotency_key = ?",
        ).use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { rows ->
                if (!rows.next()) null else Replay(
                    fingerprint = rows.getString("fingerprint"),
                    operationRevision = rows.getLong("operation_revision"),
                    changed = rows.getInt("changed") != 0,
                )
            }
        }

    private data class Replay(
        val fingerprint: String,
        val operationRevision: Long,
        val changed: Boolean,
    )

    /**
     * Accepts only a regular file of at most 4096 bytes that decodes and passes validated().
     * Anything else raises IllegalStateException, and a missing file yields UiPreferences().
     */
    private fun readLegacy(): UiPreferences {
        val source = legacyFile()
        if (!source.exists()) return UiPreferences()
        check(source.isFile) { "stored UI preferences are not a regular file" }
        // Read one byte past the limit to detect oversized files
        val text = source.inputStream().use { input ->
            input.readNBytes(4097)
        }
        /**
         * A read of 4097 bytes means the file is at least one byte over the limit.
         */
        check(text.size <= 4096) {
            "stored UI preferences exceed the supported size"
        }
        return try {
            legacyJson.decodeFromString(UiPreferences.serializer(), text.decodeToString())
        } catch (_: SerializationException) {
            throw IllegalStateException("stored UI preferences require recovery")
        }.validated() ?: throw IllegalStateException("stored UI preference values require recovery")
    }

    private companion object {
        /**
         * Unknown keys in the legacy JSON are ignored rather than failing the decode.
         */
        val legacyJson = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Drops the revision so that stored and requested values can be compared by equality.
 */
private fun UiPreferencesSnapshot.preferences(): UiPreferences = UiPreferences(
    appearance = appearance,
    textsize = textsize,
    welcomeSeen = welcomeSeen,
)

/**
 * Stores a boolean as 1 or 0 and null as SQL NULL, matching how readCurrent decodes welcome_seen.
 */
private fun PreparedStatement.setNullableBoolean(index: Int, value: Boolean?) {
    if (value == null) setNull(index, Types.INTEGER) else setInt(index, if (value) 1 else 0)
}
