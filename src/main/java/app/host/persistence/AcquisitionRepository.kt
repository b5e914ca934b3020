/*
 * Stores acquisition and compliance entities as full JSON documents, with a few scalar columns
 * copied out beside them for filtering and ordering. Each write encodes the entity with the shared
 * Json instance and binds the column values separately. Each read selects only the JSON column and
 * decodes it, so the scalar columns only decide which rows come back and in what order. Prospects
 * and experiments are upserted by id; transitions, outreach and compliance research are plain
 * inserts; ICP hypotheses and legal packs get one row per version, and reads take the highest
 * version. Every method runs inside db.withConnection.
 */
package app.host.persistence

import app.shared.domain.AcquisitionExperiment
import app.shared.domain.ComplianceResearchRecord
import app.shared.domain.IcpHypothesis
import app.shared.domain.LegalPack
import app.shared.domain.OutreachRecord
import app.shared.domain.PipelineTransition
import app.shared.domain.Prospect
import kotlinx.serialization.json.Json

/**
 * Special-acquisition + compliance repository. Every entity is stored
 * as its full @Serializable JSON plus a few indexed columns for cheap queries.
 * ALL methods are blocking: call only from Dispatchers.IO.
 */
class AcquisitionRepository(private val db: Database) {

    /**
     * This single configuration is used for every encode and decode here, so changing it affects
     * all tables at once, including rows already stored.
     */
    private val json = Json {
        // Fields equal to their declared defaults are still written, so stored JSON holds every
        // value explicitly instead of relying on the defaults in force when it is read back.
        encodeDefaults = true
        // Stored JSON with keys the current class no longer declares still decodes; without this,
        // such rows would make decoding throw.
        ignoreUnknownKeys = true
    }

    // ---- Prospects ----------------------------------------------------------

    fun upsertProspect(prospect: Prospect): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO prospect(prospect_id, domain, company_name, stage, outreach_status,
               outreach_eligibility, independence, created_at, updated_at, prospect_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(prospect_id) DO UPDATE SET
                 stage = excluded.stage, outreach_status = excluded.outreach_status,
                 outreach_eligibility = excluded.outreach_eligibility,
                 independence = excluded.independence, updated_at = excluded.updated_at,
                 prospect_json = excluded.prospect_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, prospect.prospectId)
            // Domain and company name are bound on insert but are not in the conflict's SET list.
            // For an existing prospect_id these columns keep their first values while
            // prospect_json takes the new ones, and loadProspectByDomain matches the stored
            // column.
            ps.setString(2, prospect.domain)
            ps.setString(3, prospect.companyName)
            // Enum columns hold the constant's name, so a stage filter passed to loadProspects
            // must equal that name string exactly.
            ps.setString(4, prospect.stage.name)
            ps.setString(5, prospect.outreachStatus.name)
            ps.setString(6, prospect.outreachEligibility.name)
            ps.setString(7, prospect.independence.name)
            // Timestamps are stored as their toString text, and the ORDER BY created_at in
            // loadProspects compares that text, not a numeric time.
            ps.setString(8, prospect.createdAt.toString())
            ps.setString(9, prospect.updatedAt.toString())
            // Reads decode only this column; the columns bound above are copies used for WHERE and
            // ORDER BY.
            ps.setString(10, json.encodeToString(Prospect.serializer(), prospect))
            // The method returns the JDBC update count, which is the number of affected rows.
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row has this id. A row whose JSON fails to decode throws instead of
     * returning null.
     */
    fun loadProspect(prospectId: String): Prospect? = db.withConnection { c ->
        c.prepareStatement("SELECT prospect_json FROM prospect WHERE prospect_id = ?").use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(Prospect.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Only the first matching row is read. With no ORDER BY, which row that is when several share
     * a domain is not fixed by the query.
     */
    fun loadProspectByDomain(domain: String): Prospect? = db.withConnection { c ->
        c.prepareStatement("SELECT prospect_json FROM prospect WHERE domain = ?").use { ps ->
            ps.setString(1, domain)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(Prospect.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * A null stage lists every prospect; otherwise only rows whose stage column equals the given
     * string, both oldest created_at first.
     */
    fun loadProspects(stage: String? = null): List<Prospect> = db.withConnection { c ->
        if (stage == null) {
            c.createStatement().executeQuery("SELECT prospect_json FROM prospect ORDER BY created_at ASC").use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(Prospect.serializer(), rs.getString(1)))
                }
            }
        } else {
            c.prepareStatement("SELECT prospect_json FROM prospect WHERE stage = ? ORDER BY created_at ASC").use { ps ->
                ps.setString(1, stage)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(json.decodeFromString(Prospect.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so the result of rs.next() is not checked before
     * reading column 1.
     */
    fun countProspects(): Int = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT COUNT(*) FROM prospect").use { rs ->
            rs.next()
            rs.getInt(1)
        }
    }

    // ---- Pipeline transitions (append-only) ---------------------------------

    fun insertTransition(transition: PipelineTransition): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO pipeline_transition(transition_id, prospect_id, from_stage, to_stage,
               actor, occurred_at, transition_json) VALUES(?, ?, ?, ?, ?, ?, ?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, transition.transitionId)
            ps.setString(2, transition.prospectId)
            // fromStage may be null, which binds SQL NULL, for example for a transition that has
            // no previous stage.
            ps.setString(3, transition.fromStage?.name)
            ps.setString(4, transition.toStage.name)
            ps.setString(5, transition.actor)
            ps.setString(6, transition.occurredAt.toString())
            ps.setString(7, json.encodeToString(PipelineTransition.serializer(), transition))
            ps.executeUpdate()
        }
    }

    /**
     * Ordering by rowid after occurred_at gives transitions with equal timestamps a fixed order
     * instead of an arbitrary one.
     */
    fun loadTransitions(prospectId: String): List<PipelineTransition> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT transition_json FROM pipeline_transition WHERE prospect_id = ? ORDER BY occurred_at ASC, rowid ASC"
        ).use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(PipelineTransition.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // ---- ICP hypotheses (versioned) -----------------------------------------

    fun insertIcp(hypothesis: IcpHypothesis): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO icp_hypothesis(icp_id, version, status, created_at, hypothesis_json)
               VALUES(?, ?, ?, ?, ?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, hypothesis.icpId)
            // Version is bound as an integer, so ORDER BY version DESC puts 10 above 9; as text, 9
            // would sort first.
            ps.setInt(2, hypothesis.version)
            ps.setString(3, hypothesis.status.name)
            ps.setString(4, hypothesis.createdAt.toString())
            ps.setString(5, json.encodeToString(IcpHypothesis.serializer(), hypothesis))
            ps.executeUpdate()
        }
    }

    /** Latest version of a hypothesis. */
    fun loadLatestIcp(icpId: String): IcpHypothesis? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT hypothesis_json FROM icp_hypothesis WHERE icp_id = ? ORDER BY version DESC LIMIT 1"
        ).use { ps ->
            ps.setString(1, icpId)
            // An icpId with no rows yields null. Otherwise the row with the greatest version is
            // decoded.
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(IcpHypothesis.serializer(), rs.getString(1))
            }
        }
    }

    // ---- Outreach -----------------------------------------------------------

    fun insertOutreach(record: OutreachRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO outreach_record(outreach_id, prospect_id, channel, sent, created_at, outreach_json)
               VALUES(?, ?, ?, ?, ?, ?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, record.outreachId)
            ps.setString(2, record.prospectId)
            ps.setString(3, record.channel.name)
            // The boolean is stored as 1 or 0 because it is bound with setInt.
            ps.setInt(4, if (record.sent) 1 else 0)
            ps.setString(5, record.createdAt.toString())
            ps.setString(6, json.encodeToString(OutreachRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * The query has no ORDER BY, so callers cannot rely on the order of the returned records.
     */
    fun loadOutreach(prospectId: String): List<OutreachRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT outreach_json FROM outreach_record WHERE prospect_id = ?").use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(OutreachRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // ---- Acquisition experiments --------------------------------------------

    fun upsertExperiment(experiment: AcquisitionExperiment): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO acquisition_experiment(experiment_id, channel, status, created_at, experiment_json)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(experiment_id) DO UPDATE SET status = excluded.status, experiment_json = excluded.experiment_json""".trimIndent()
        ).use { ps ->
            ps.setString(1, experiment.experimentId)
            // On conflict only status and experiment_json are replaced. The channel and created_at
            // columns keep the values from the first insert.
            ps.setString(2, experiment.channel.name)
            ps.setString(3, experiment.status.name)
            ps.setString(4, experiment.createdAt.toString())
            ps.setString(5, json.encodeToString(AcquisitionExperiment.serializer(), experiment))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every experiment unfiltered, in no order set by the query.
     */
    fun loadExperiments(): List<AcquisitionExperiment> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT experiment_json FROM acquisition_experiment").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(AcquisitionExperiment.serializer(), rs.getString(1)))
            }
        }
    }

    // ---- Compliance research (append-only) ----------------------------------

    fun insertComplianceResearch(record: ComplianceResearchRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO compliance_research(compliance_id, jurisdiction, recorded_at, record_json)
               VALUES(?, ?, ?, ?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, record.complianceId)
            // Jurisdiction is copied to its own column beside the JSON. Records are only ever
            // inserted here, never updated.
            ps.setString(2, record.jurisdiction)
            ps.setString(3, record.recordedAt.toString())
            ps.setString(4, json.encodeToString(ComplianceResearchRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * Loads every compliance record regardless of jurisdiction, with no ORDER BY.
     */
    fun loadComplianceResearch(): List<ComplianceResearchRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT record_json FROM compliance_research").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(ComplianceResearchRecord.serializer(), rs.getString(1)))
            }
        }
    }

    // ---- Legal packs (versioned) --------------------------------------------

    fun insertLegalPack(pack: LegalPack): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO legal_pack(pack_id, version, status, created_at, updated_at, pack_json)
               VALUES(?, ?, ?, ?, ?, ?)""".trimIndent()
        ).use { ps ->
            ps.setString(1, pack.packId)
            // Each version is a separate row. loadLatestLegalPack picks the greatest integer
            // version, as loadLatestIcp does.
            ps.setInt(2, pack.version)
            ps.setString(3, pack.status.name)
            ps.setString(4, pack.createdAt.toString())
            // updated_at is written once per version row, since this insert has no conflict clause
            // that would rewrite it.
            ps.setString(5, pack.updatedAt.toString())
            ps.setString(6, json.encodeToString(LegalPack.serializer(), pack))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the packId has no rows.
     */
    fun loadLatestLegalPack(packId: String): LegalPack? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT pack_json FROM legal_pack WHERE pack_id = ? ORDER BY version DESC LIMIT 1"
        ).use { ps ->
            ps.setString(1, packId)
            // Only the first row is read, and LIMIT 1 means there is at most one.
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else json.decodeFromString(LegalPack.serializer(), rs.getString(1))
            }
        }
    }
}
