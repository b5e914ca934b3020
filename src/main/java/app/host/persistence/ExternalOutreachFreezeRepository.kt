package app.host.persistence

import app.shared.domain.AuthorityIssuer
import app.shared.domain.ExternalOutreachFreezeRecord
import app.shared.domain.ExternalOutreachFreezeStatus

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * JDBC persistence for [ExternalOutreachFreezeRecord].
 *
 * `upsert` is SQL Server `MERGE … WITH (HOLDLOCK)` on `HOSTED_TSQL` and
 * `INSERT … ON CONFLICT(freeze_id) DO UPDATE` on `SQLITE`. `loadAll` and `setStatus` are portable raw SQL.
 */
class ExternalOutreachFreezeRepository(private val db: Database) {

    /**
     * ignoreUnknownKeys lets rows written with extra fields still decode; encodeDefaults keeps
     * every field in the stored JSON.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /** Insert-or-update [record] keyed on `freeze_id`. Returns rows affected. */
    fun upsert(record: ExternalOutreachFreezeRecord): Int = db.withConnection { c ->
        val sql = when (db.hostDialect) {
            // HOLDLOCK keeps the match check and the insert under one range lock, so two
            // concurrent upserts of a new id cannot both take the insert branch.
            Dialect.HOSTED_TSQL -> """MERGE INTO external_outreach_freeze WITH (HOLDLOCK) AS target
                   USING (VALUES (?, ?, ?, ?)) AS source(freeze_id, status, issued_at, record_json)
                   ON target.freeze_id = source.freeze_id
                   WHEN MATCHED THEN UPDATE SET
                     status = source.status, record_json = source.record_json
                   WHEN NOT MATCHED THEN INSERT (freeze_id, status, issued_at, record_json)
                     VALUES (source.freeze_id, source.status, source.issued_at, source.record_json);"""
            Dialect.SQLITE -> """INSERT INTO external_outreach_freeze(freeze_id, status, issued_at, record_json)
                   VALUES(?, ?, ?, ?)
                   ON CONFLICT(freeze_id) DO UPDATE SET
                     status = excluded.status, record_json = excluded.record_json"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, record.freezeId)
            // The enum name is written so that loadAll can read it back with valueOf.
            ps.setString(2, record.status.name)
            // Stored as ISO-8601 text; ORDER BY issued_at compares these strings, which sorts by
            // time only while every value has the same format and offset.
            ps.setString(3, record.issuedAt.toString())
            ps.setString(4, json.encodeToString(ExternalOutreachFreezeRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /** Every persisted freeze record, oldest-first, with the status column taking precedence over the JSON. */
    fun loadAll(): List<ExternalOutreachFreezeRecord> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT status, record_json FROM external_outreach_freeze ORDER BY issued_at ASC"
        ).use { rs ->
            buildList {
                while (rs.next()) {
                    // valueOf throws IllegalArgumentException on an unknown status name, so one
                    // bad row fails the whole load.
                    val dbStatus = ExternalOutreachFreezeStatus.valueOf(rs.getString(1))
                    val record = json.decodeFromString(
                        ExternalOutreachFreezeRecord.serializer(), rs.getString(2)
                    )
                    // The status column overrides the status inside the JSON, because setStatus
                    // updates only the column and leaves record_json unchanged.
                    add(record.copy(status = dbStatus))
                }
            }
        }
    }

    /** The most recently issued freeze whose status is ACTIVE, or null if there is none. */
    fun loadActive(): ExternalOutreachFreezeRecord? =
        loadAll().lastOrNull { it.status == ExternalOutreachFreezeStatus.ACTIVE }

    /** Set [freezeId]'s status (e.g. to [ExternalOutreachFreezeStatus.REVOKED]). Returns rows affected. */
    fun setStatus(freezeId: String, status: ExternalOutreachFreezeStatus): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE external_outreach_freeze SET status = ? WHERE freeze_id = ?").use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, freezeId)
            ps.executeUpdate()
        }
    }

    companion object {
        /** Id of the default seed freeze. */
        const val EXTERNAL_OUTREACH_FREEZE_V1 = "OP-EXTERNAL-OUTREACH-FREEZE-v1"

        /**
         * Idempotent boot seed: skip if a record with [freezeId] is already present,
         * otherwise store a new ACTIVE operator freeze.
         */
        fun seed(
            repo: ExternalOutreachFreezeRepository,
            @Suppress("UNUSED_PARAMETER") authRepo: AuthorityRepository,
            issuedAt: Instant = Clock.System.now(),
            freezeId: String = EXTERNAL_OUTREACH_FREEZE_V1,
            operatorControlledException: String = "operator@mail.example",
            @Suppress("UNUSED_PARAMETER") channels: List<String> = listOf("EMAIL_VERPEX"),
            @Suppress("UNUSED_PARAMETER") jurisdictions: List<String> = listOf("NZ"),
            @Suppress("UNUSED_PARAMETER") maxPortfolio: Int = 5,
        ) {
            // Reads every record to test one id; a record seeded earlier is left untouched even if
            // it has since been revoked, so a revoked seed is never reactivated.
            val existing = repo.loadAll().associateBy { it.freezeId }
            if (freezeId in existing) return
            repo.upsert(
                ExternalOutreachFreezeRecord(
                    freezeId,
                    AuthorityIssuer.OPERATOR,
                    issuedAt,
                    ExternalOutreachFreezeStatus.ACTIVE,
                    "OPERATOR_REQUIRES_FULL_SYSTEM_OPERATIONAL_READINESS_AND_COMPLETE_OUTREACH_VISIBILITY_BEFORE_EXTERNAL_CONTACT",
                    operatorControlledException,
                    "OP-COMMERCIAL-PROSPECT-CONTACT-v1",
                    UUID.randomUUID().toString(),
                )
            )
        }
    }
}
