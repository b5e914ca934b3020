package app.host.persistence

import app.shared.domain.CapabilityClassification
import app.shared.domain.CompanyEntity
import app.shared.domain.CompanyEntityType
import app.shared.domain.CompanyUnderstandingSnapshot
import app.shared.domain.DiscoveryReceipt
import app.shared.domain.EntityRelationshipRef
import app.shared.domain.OwnershipState

import java.security.MessageDigest
import java.sql.ResultSet
import java.sql.SQLIntegrityConstraintViolationException

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Read/write of the discovery pipeline's data onto the host database.
 *
 * Entities — canonical entities with capability classification,
 *         ownership state, authoritative source, key evidence,
 *         confidence, freshness and effective dates, stored as one
 *         JSON payload with the indexable columns denormalised.
 *
 *         Entity identity is by `entityId`: re-running the pipeline
 *         against an unchanged subsystem upserts in place, so a
 *         re-run never produces a duplicate entity.
 *
 * Relationships — upserted on the (`from`, `to`, `type`) triple, so a
 *         repeated edge updates the existing row instead of adding one.
 *
 * Receipts — append-only. Re-writing a receipt that violates a
 *         constraint is rejected; the stored hash lets a receipt be
 *         checked before it is relied on.
 *
 * Snapshots — one row per snapshot version; the "current" snapshot is
 *         the row whose `superseded_by` is `NULL`. Summary columns
 *         (`entity_count`, `duplication_count`, `conflict_count`,
 *         `stale_count`, `security_finding_count`,
 *         `do_not_touch_count`, `proposal_count`, `orion_readiness`)
 *         are stored alongside the full payload.
 */
public class DiscoveredEntityRepository(private val db: Database) {

    /**
     * `encodeDefaults` makes every field appear in the stored payloads and in the receipt hash
     * input; `ignoreUnknownKeys` lets rows written with extra fields still decode.
     */
    private val json: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // region entities

    /**
     * Upsert a discovered entity at `now`. The row is keyed by
     * `entityId` — re-running the pipeline against an unchanged
     * source upserts in place.
     *
     * The indexed columns (`run_id`, `capability_class`, `path`,
     * `entity_type`, …) are denormalised from the entity so they
     * can be filtered without parsing the payload.
     */
    public fun upsertEntity(
        entity: CompanyEntity,
        capabilityClass: CapabilityClassification,
        ownershipOwner: String?,
        ownershipState: OwnershipState,
    ): Instant {
        // The same instant is written to `updated_at` and returned, so the caller sees exactly the
        // stored timestamp.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO company_entity(
                 entity_id, run_id, entity_type, display_name, path, fingerprint,
                 capability_class, ownership_owner, ownership_state, evidence_json,
                 confidence, freshness, status, discovered_at, effective_at, version,
                 updated_at, entity_json)
               VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
               ON CONFLICT(entity_id) DO UPDATE SET
                 run_id = excluded.run_id,
                 display_name = excluded.display_name,
                 capability_class = excluded.capability_class,
                 ownership_owner = excluded.ownership_owner,
                 ownership_state = excluded.ownership_state,
                 evidence_json = excluded.evidence_json,
                 confidence = excluded.confidence,
                 freshness = excluded.freshness,
                 status = excluded.status,
                 effective_at = excluded.effective_at,
                 version = company_entity.version + 1,
                 updated_at = excluded.updated_at,
                 entity_json = excluded.entity_json""",
            ).use { ps ->
                ps.setString(1, entity.entityId)
                // On conflict `entity_type`, `path`, `fingerprint` and `discovered_at` keep their
                // first-stored values, while `entity_json` is replaced, so these columns can
                // differ from the payload.
                ps.setString(2, entity.discoveredByRunId)
                ps.setString(3, entity.entityType.name)
                ps.setString(4, entity.canonicalName)
                ps.setString(5, entity.authoritativeSource)
                ps.setString(6, entity.fingerprint)
                ps.setString(7, capabilityClass.name)
                ps.setString(8, ownershipOwner)
                ps.setString(9, ownershipState.name)
                // Evidence references are also kept as a separate JSON array column alongside the
                // full entity payload.
                ps.setString(10, json.encodeToString(stringList, entity.evidenceReferences))
                ps.setDouble(11, entity.confidence)
                ps.setString(12, entity.freshness.toString())
                ps.setString(13, entity.status)
                ps.setString(14, entity.discoveredDate.toString())
                // `lastValidatedDate` fills `effective_at`.
                ps.setString(15, entity.lastValidatedDate.toString())
                // This value applies only on first insert; on conflict `version` is instead the
                // stored value plus one, counting upserts.
                ps.setInt(16, entity.schemaVersion)
                ps.setString(17, now.toString())
                ps.setString(18, json.encodeToString(CompanyEntity.serializer(), entity))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Look up another entity id with the given content fingerprint,
     * ignoring `excludingEntityId`. Returns null if there is none.
     */
    public fun findCollidingEntityId(fingerprint: String, excludingEntityId: String): String? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT entity_id FROM company_entity WHERE fingerprint = ? AND entity_id != ? LIMIT 1",
            ).use { ps ->
                ps.setString(1, fingerprint)
                // Excluding the entity's own id lets an entity being re-upserted avoid matching
                // itself.
                ps.setString(2, excludingEntityId)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString("entity_id") else null }
            }
        }

    /**
     * Unlike `findCollidingEntityId`, this also matches the entity's own row.
     */
    public fun fingerprintExists(fingerprint: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement("SELECT 1 FROM company_entity WHERE fingerprint = ? LIMIT 1").use { ps ->
                ps.setString(1, fingerprint)
                ps.executeQuery().use { rs -> rs.next() }
            }
        }

    /** Load an entity by id. Returns null if no such row exists. */
    public fun loadEntity(entityId: String): CompanyEntity? =
        db.withConnection { c ->
            c.prepareStatement("SELECT entity_json FROM company_entity WHERE entity_id = ?").use { ps ->
                ps.setString(1, entityId)
                ps.executeQuery().use { rs -> if (rs.next()) decodeEntity(rs) else null }
            }
        }

    /**
     * Rows come back oldest-first by `discovered_at` as stored text; ISO-8601 strings of equal
     * form sort chronologically.
     */
    public fun loadAllEntities(): List<CompanyEntity> =
        db.withConnection { c ->
            c.prepareStatement("SELECT entity_json FROM company_entity ORDER BY discovered_at ASC").use { ps ->
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(decodeEntity(rs)) } }
            }
        }

    // endregion

    // region relationships

    /**
     * Upsert a relationship at `discoveredAt`. On a conflict on the
     * `(fromEntityId, toEntityId, relationshipType)` triple the
     * evidence json and confidence are updated in place, so
     * recomputing the graph does not create duplicate edges.
     */
    public fun upsertRelationship(
        relationshipId: String,
        rel: EntityRelationshipRef,
        discoveredAt: Instant,
    ): Instant {
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO entity_relationship(
                 relationship_id, source_entity_id, target_entity_id, relationship_type,
                 evidence_json, confidence, discovered_at)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(source_entity_id, target_entity_id, relationship_type) DO UPDATE SET
                 evidence_json = excluded.evidence_json,
                 confidence = excluded.confidence""",
            ).use { ps ->
                ps.setString(1, relationshipId)
                ps.setString(2, rel.fromEntityId)
                ps.setString(3, rel.toEntityId)
                ps.setString(4, rel.relationshipType.name)
                ps.setString(
                    5,
                    rel.evidenceReference?.let { json.encodeToString(stringList, listOf(it)) } ?: "[]",
                )
                ps.setDouble(6, rel.confidence)
                // `discovered_at` is written only on first insert; the conflict branch leaves it
                // and `relationship_id` unchanged, so a re-upsert keeps the original id and time.
                ps.setString(7, discoveredAt.toString())
                ps.executeUpdate()
            }
        }
        // Returns the caller's instant unchanged, even when the row already existed and kept its
        // earlier `discovered_at`.
        return discoveredAt
    }

    // endregion

    // region receipts

    /**
     * Append a discovery receipt. An append that violates a
     * constraint is rejected and reported as false.
     */
    public fun insertReceipt(receipt: DiscoveryReceipt, receiptHash: String): Boolean =
        db.withConnection { c ->
            try {
                c.prepareStatement(
                    """INSERT INTO discovery_receipt(
                     receipt_id, run_id, surface, path, access_method, read_only,
                     accessed_at, accessed_by, entity_count, block_reason, receipt_hash,
                     receipt_json)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""",
                ).use { ps ->
                    ps.setString(1, receipt.receiptId)
                    ps.setString(2, receipt.runId)
                    ps.setString(3, receipt.surface.name)
                    ps.setString(4, receipt.sourceIdentifier)
                    ps.setString(5, receipt.accessMethod.name)
                    // Constant 1: every receipt is recorded as read-only whatever the receipt
                    // itself holds.
                    ps.setInt(6, 1) // read_only is always set.
                    ps.setString(7, receipt.timestamp.toString())
                    ps.setString(8, receipt.traceId)
                    // Stores only the number of discovered artefact ids; the ids themselves stay
                    // in the payload.
                    ps.setInt(9, receipt.discoveredArtefactIds.size)
                    // Only the first blocked access's reason is kept in the column; with no
                    // blocked access the column is NULL, and the full list stays in
                    // `receipt_json`.
                    ps.setString(10, receipt.blockedAccess.firstOrNull()?.reason)
                    ps.setString(11, receiptHash)
                    ps.setString(12, json.encodeToString(DiscoveryReceipt.serializer(), receipt))
                    ps.executeUpdate()
                }
                // Reached only after `executeUpdate` returns without throwing.
                true
            } catch (_: SQLIntegrityConstraintViolationException) {
                false
            }
        }

    /** Load a receipt by `(receiptId, runId)`. Returns null if no row. */
    public fun loadReceipt(receiptId: String, runId: String): DiscoveryReceipt? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT receipt_json FROM discovery_receipt WHERE receipt_id = ? AND run_id = ?",
            ).use { ps ->
                ps.setString(1, receiptId)
                ps.setString(2, runId)
                ps.executeQuery().use { rs -> if (rs.next()) decodeReceipt(rs) else null }
            }
        }

    public fun loadReceiptsForRun(runId: String): List<DiscoveryReceipt> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT receipt_json FROM discovery_receipt WHERE run_id = ? ORDER BY accessed_at ASC",
            ).use { ps ->
                ps.setString(1, runId)
                // Ordered by `accessed_at` text, which is the receipt timestamp's ISO string.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(decodeReceipt(rs)) } }
            }
        }

    /**
     * Read the stored hash for a `(receiptId, runId)` pair, or null
     * if no row exists.
     */
    public fun storedReceiptHash(receiptId: String, runId: String): String? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT receipt_hash FROM discovery_receipt WHERE receipt_id = ? AND run_id = ?",
            ).use { ps ->
                ps.setString(1, receiptId)
                ps.setString(2, runId)
                // Compare this with `receiptHash` of the loaded receipt to check that the stored
                // payload still matches its hash.
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString("receipt_hash") else null }
            }
        }

    // endregion

    // region snapshots

    /**
     * Insert a snapshot. The summary columns (`entity_count`,
     * `duplication_count`, …) are stored alongside the full payload.
     * An insert that violates a constraint is reported as false.
     */
    public fun insertSnapshot(
        snapshot: CompanyUnderstandingSnapshot,
        duplicationCount: Int,
        conflictCount: Int,
        staleCount: Int,
        securityFindingCount: Int,
        doNotTouchCount: Int,
        proposalCount: Int,
    ): Boolean =
        db.withConnection { c ->
            try {
                c.prepareStatement(
                    """INSERT INTO company_snapshot(
                     snapshot_id, version, run_id, produced_at, orion_readiness,
                     entity_count, duplication_count, conflict_count, stale_count,
                     security_finding_count, do_not_touch_count, proposal_count,
                     superseded_by, snapshot_json)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                ).use { ps ->
                    ps.setString(1, snapshot.snapshotId)
                    ps.setInt(2, snapshot.version)
                    ps.setString(3, snapshot.discoveryRunId)
                    ps.setString(4, snapshot.createdDate.toString())
                    ps.setString(5, "UNKNOWN") // orion_readiness is always stored as UNKNOWN.
                    // `entity_count` is taken from the snapshot's own entity list rather than
                    // passed in like the other counts.
                    ps.setInt(6, snapshot.entities.size)
                    ps.setInt(7, duplicationCount)
                    ps.setInt(8, conflictCount)
                    ps.setInt(9, staleCount)
                    ps.setInt(10, securityFindingCount)
                    ps.setInt(11, doNotTouchCount)
                    ps.setInt(12, proposalCount)
                    // A new snapshot always starts unsuperseded; until the previous one is passed
                    // to `supersedeSnapshot`, both rows have a NULL `superseded_by`.
                    ps.setString(13, null) // superseded_by — set by `supersedeSnapshot` when newer arrives.
                    ps.setString(14, json.encodeToString(CompanyUnderstandingSnapshot.serializer(), snapshot))
                    ps.executeUpdate()
                }
                // As with receipts, only an integrity violation, such as a repeated key, maps to
                // false.
                true
            } catch (_: SQLIntegrityConstraintViolationException) {
                false
            }
        }

    /**
     * Mark an existing snapshot as superseded by a newer snapshot
     * id. Only a snapshot that is not yet superseded is updated;
     * returns whether a row changed.
     */
    public fun supersedeSnapshot(snapshotId: String, supersededBy: String): Boolean =
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE company_snapshot SET superseded_by = ? WHERE snapshot_id = ? AND superseded_by IS NULL",
            ).use { ps ->
                ps.setString(1, supersededBy)
                ps.setString(2, snapshotId)
                // Returns false both when the id is unknown and when the snapshot is already
                // superseded, so a second call never overwrites the first successor.
                ps.executeUpdate() > 0
            }
        }

    public fun loadSnapshot(snapshotId: String): CompanyUnderstandingSnapshot? =
        db.withConnection { c ->
            c.prepareStatement("SELECT snapshot_json FROM company_snapshot WHERE snapshot_id = ?").use { ps ->
                ps.setString(1, snapshotId)
                // Returns a snapshot whether or not it has been superseded.
                ps.executeQuery().use { rs -> if (rs.next()) decodeSnapshot(rs) else null }
            }
        }

    /** Load the current (not superseded) snapshot — or null if none exists. */
    public fun loadCurrentSnapshot(): CompanyUnderstandingSnapshot? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT snapshot_json FROM company_snapshot " +
                    "WHERE superseded_by IS NULL ORDER BY version DESC LIMIT 1",
            ).use { ps ->
                ps.executeQuery().use { rs -> if (rs.next()) decodeSnapshot(rs) else null }
            }
        }

    // endregion

    // region counts

    /** Count of discovered entities. */
    public fun countEntities(): Int =
        db.withConnection { c ->
            c.createStatement().executeQuery("SELECT COUNT(*) AS n FROM company_entity").use { rs ->
                if (rs.next()) rs.getInt("n") else 0
            }
        }

    // endregion

    // region private decoders

    private fun decodeEntity(rs: ResultSet): CompanyEntity =
        json.decodeFromString(CompanyEntity.serializer(), rs.getString("entity_json"))

    private fun decodeReceipt(rs: ResultSet): DiscoveryReceipt =
        json.decodeFromString(DiscoveryReceipt.serializer(), rs.getString("receipt_json"))

    private fun decodeSnapshot(rs: ResultSet): CompanyUnderstandingSnapshot =
        json.decodeFromString(CompanyUnderstandingSnapshot.serializer(), rs.getString("snapshot_json"))

    private val stringList: KSerializer<List<String>> =
        ListSerializer(
            String.serializer(),
        )

    private val relationshipList: KSerializer<List<EntityRelationshipRef>> =
        ListSerializer(EntityRelationshipRef.serializer())

    /**
     * Aliases kept only under a suppressed unused warning; nothing in this class reads them.
     */
    @Suppress("unused")
    private val relsSerializer: KSerializer<List<EntityRelationshipRef>> = relationshipList

    @Suppress("unused")
    private val strsSerializer: KSerializer<List<String>> = stringList

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes exactly two lowercase hex digits, so a SHA-256 digest always yields a
        // 64-character string; "%02x" pads values below 0x10 with a leading zero.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Stable SHA-256 hash of a [DiscoveryReceipt]'s JSON encoding.
     * Comparing the recomputed hash against the stored
     * `receipt_hash` detects tampering.
     */
    public fun receiptHash(receipt: DiscoveryReceipt): String =
        sha256(json.encodeToString(DiscoveryReceipt.serializer(), receipt))

    /**
     * Compute a content fingerprint for an entity: SHA-256 of
     * entityType, the trimmed lower-cased canonicalName and the
     * sorted keyRefs, joined by `|`.
     */
    public fun fingerprintFor(
        entityType: CompanyEntityType,
        canonicalName: String,
        keyRefs: List<String>,
    ): String = sha256("${entityType.name}|${canonicalName.trim().lowercase()}|${keyRefs.sorted().joinToString(",")}")

    // endregion
}
