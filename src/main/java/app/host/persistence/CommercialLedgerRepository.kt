/*
 * Stores a tenant's commercial ledger in SQL tables, one table per record kind, through a shared
 * Database and one Json instance. Each insert writes a few typed columns plus the whole entity as
 * JSON. Each loader filters and orders by those columns but reads back and decodes only the JSON.
 * Value entries are the one kind with a lifecycle: insertValueEntry stores them,
 * updateValueEntryClassification raises their classification against the stored row, and both call
 * validateValueEntryInvariants first. Windowed loaders widen their SQL range and then filter by
 * exact Instant in memory.
 */
package app.host.persistence

import app.shared.domain.AutonomousActionRecord
import app.shared.domain.HumanInterventionRecord
import app.shared.domain.ModelWorkloadRecord
import app.shared.domain.PricingExperiment
import app.shared.domain.RoiCostEntry
import app.shared.domain.RoiValueEntry
import app.shared.domain.ValueClassification
import app.shared.domain.ValueClassificationTransition

import java.sql.SQLException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Commercial ledger store: cost entries, ROI value entries with their classification ladder, the
 * classification transition audit log, human-intervention and autonomous-action accounting, model
 * workload records, and the pricing experiment registry.
 *
 * All statements are parameterized; each table keeps its typed projection columns plus the full
 * kotlinx.serialization entity JSON (`*_json`) for the current version of the row.
 */
class CommercialLedgerRepository(
  private val db: Database,
) {
  /**
   * Every encode and decode below uses this instance. With encodeDefaults, fields still holding
   * their default values are written into the stored JSON, so a row keeps those values if the
   * class defaults later change. With ignoreUnknownKeys, a stored row carrying keys the current
   * class does not declare still decodes instead of throwing.
   */
  private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
  }

  /** Appends a cost spend entry. Returns rows inserted (1). Duplicate entryIds are rejected. */
  fun insertCostEntry(entry: RoiCostEntry): Int = db.withConnection { c ->
    require(entry.entryId.isNotBlank()) { "cost entryId must not be blank" }
    // These checks, with the entryId check above, run before any statement is prepared. A blank
    // id, tenant, description or trace id fails with IllegalArgumentException, and nothing reaches
    // the table.
    require(entry.tenantId.isNotBlank()) { "cost tenantId must not be blank" }
    require(entry.description.isNotBlank()) { "cost description must not be blank" }
    require(entry.traceId.isNotBlank()) { "cost traceId must not be blank" }
    // A bare >= 0.0 test would reject NaN, because NaN >= 0.0 is false, but +Infinity >= 0.0 is
    // true; isFinite rejects both. Zero is allowed.
    require(entry.amount.isFinite() && entry.amount >= 0.0) { "cost amount must be finite and non-negative" }

    // Only SQLException from preparing or executing is converted below. The row-count require
    // inside throws IllegalArgumentException, which passes through this catch untouched.
    try {
      c.prepareStatement(
        "INSERT INTO roi_cost_entry(entry_id, tenant_id, category, amount, currency," +
          " recorded_at, entry_json) VALUES(?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, entry.entryId)
        ps.setString(2, entry.tenantId)
        // Enums are stored by name, so renaming a constant changes the text written for new rows
        // while older rows keep the old text.
        ps.setString(3, entry.category.name)
        ps.setDouble(4, entry.amount)
        ps.setString(5, entry.currency)
        // The instant is stored as ISO-8601 text, so the range queries further down compare
        // strings, not instants.
        ps.setString(6, entry.recordedAt.toString())
        // Loaders read back only this JSON; the typed columns above are used only for filtering
        // and ordering.
        ps.setString(7, json.encodeToString(RoiCostEntry.serializer(), entry))
        // executeUpdate returns the affected row count. Any count other than 1 raises
        // IllegalArgumentException naming the count, and a count of 1 becomes the method's result.
        ps.executeUpdate().also { inserted ->
          require(inserted == 1) { "cost entry insert affected $inserted rows for ${entry.entryId}" }
        }
      }
    } catch (e: SQLException) {
      // The SQLException is kept as the cause, and callers get one exception type for both
      // validation and storage failures.
      throw IllegalArgumentException("duplicate or invalid cost entry: ${entry.entryId}", e)
    }
  }

  /**
   * Inserts a value ROI entry after checking its invariants: OBSERVED_VALUE and ATTRIBUTABLE_VALUE
   * entries must carry their evidence refs. Duplicate entryIds are rejected.
   */
  fun insertValueEntry(entry: RoiValueEntry): Int = db.withConnection { c ->
    validateValueEntryInvariants(entry)

    // Validation already ran, so an OBSERVED_VALUE entry without evidenceRef never reaches this
    // insert.
    try {
      c.prepareStatement(
        "INSERT INTO roi_value_entry(entry_id, tenant_id, category, classification, amount," +
          " currency, recorded_at, entry_json) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, entry.entryId)
        ps.setString(2, entry.tenantId)
        ps.setString(3, entry.category.name)
        // Of the typed columns, only classification is rewritten later, by
        // updateValueEntryClassification.
        ps.setString(4, entry.classification.name)
        ps.setDouble(5, entry.amount)
        ps.setString(6, entry.currency)
        ps.setString(7, entry.recordedAt.toString())
        ps.setString(8, json.encodeToString(RoiValueEntry.serializer(), entry))
        ps.executeUpdate().also { inserted ->
          require(inserted == 1) { "value entry insert affected $inserted rows for ${entry.entryId}" }
        }
      }
    } catch (e: SQLException) {
      throw IllegalArgumentException("duplicate or invalid value entry: ${entry.entryId}", e)
    }
  }

  /**
   * Moves an existing value entry exactly one rung up the classification ladder. The stored row is
   * loaded first; a missing row, a skipped rung or a regression is rejected.
   */
  fun updateValueEntryClassification(entry: RoiValueEntry): Int = db.withConnection { c ->
    validateValueEntryInvariants(entry)

    // The persisted version is read first, so the rung check compares against what is actually
    // stored. The lookup is scoped by tenant, so an entryId that exists only under another tenant
    // is reported as not found.
    val current = c.prepareStatement(
      "SELECT entry_json FROM roi_value_entry WHERE tenant_id = ? AND entry_id = ?",
    ).use { ps ->
      ps.setString(1, entry.tenantId)
      ps.setString(2, entry.entryId)
      ps.executeQuery().use { rs ->
        if (!rs.next()) {
          null
        } else {
          // The stored JSON gives the full prior entity, but only its classification is used
          // below.
          json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1))
        }
      }
    } ?: throw IllegalArgumentException(
      "value entry not found for tenant ${entry.tenantId}: ${entry.entryId}",
    )

    // One rung means the next ordinal in ValueClassification's declaration order. With the stored
    // entry at ordinal 1, only ordinal 2 passes; ordinal 1 again, ordinal 0 or ordinal 3 all fail.
    // The entry can therefore neither stay put, fall back nor skip a step.
    require(entry.classification.ordinal == current.classification.ordinal + 1) {
      "value classification update must advance exactly one rung " +
        "(${current.classification} -> ${entry.classification})"
    }

    // Only classification and entry_json are written. The other typed columns, such as amount,
    // category and recorded_at, keep their insert-time values, while the new JSON holds whatever
    // the passed entry carries and is what loaders return.
    c.prepareStatement(
      "UPDATE roi_value_entry SET classification = ?, entry_json = ?" +
        " WHERE tenant_id = ? AND entry_id = ?",
    ).use { ps ->
      ps.setString(1, entry.classification.name)
      ps.setString(2, json.encodeToString(RoiValueEntry.serializer(), entry))
      ps.setString(3, entry.tenantId)
      ps.setString(4, entry.entryId)
      // The SELECT and this UPDATE run as two separate statements on the same connection. A count
      // other than 1 raises IllegalArgumentException; otherwise 1 is returned.
      ps.executeUpdate().also { updated ->
        require(updated == 1) { "value entry update affected $updated rows for ${entry.entryId}" }
      }
    }
  }

  /**
   * Returns null when no row matches the tenant and entry pair. Otherwise it returns the decoded
   * current JSON, including any classification already raised by updateValueEntryClassification.
   */
  fun loadValueEntry(tenantId: String, entryId: String): RoiValueEntry? = db.withConnection { c ->
    c.prepareStatement(
      "SELECT entry_json FROM roi_value_entry WHERE tenant_id = ? AND entry_id = ?",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, entryId)
      ps.executeQuery().use { rs ->
        if (!rs.next()) null else json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1))
      }
    }
  }

  /** Time-ordered cost ledger for a tenant (recordedAt ASC, tie-broken by entryId). */
  fun loadCostEntries(tenantId: String): List<RoiCostEntry> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT entry_json FROM roi_cost_entry WHERE tenant_id = ? ORDER BY recorded_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      // SQL orders by the recorded_at text, which can disagree with instant order when fractional
      // seconds differ in length. The list is therefore re-sorted by the decoded Instant, then by
      // entryId so equal timestamps come back in a stable order.
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) add(json.decodeFromString(RoiCostEntry.serializer(), rs.getString(1)))
        }
      }
    }.sortedWith(compareBy(RoiCostEntry::recordedAt, RoiCostEntry::entryId))
  }

  /**
   * Cost entries inside the half-open window ['fromInclusive', 'toExclusive').
   *
   * The SQL range is expanded by one day on each side and the exact Instant boundary is enforced here.
   */
  fun loadCostEntries(
    tenantId: String,
    fromInclusive: Instant,
    toExclusive: Instant,
  ): List<RoiCostEntry> = db.withConnection { c ->
    require(fromInclusive < toExclusive) { "cost entry window must be increasing" }
    // The require above rejects empty and reversed windows, so from equal to to throws rather than
    // returning nothing. The bounds are widened by a day because recorded_at is compared as text:
    // Instant.toString omits a zero fraction, and in a byte-wise comparison '.' sorts before 'Z',
    // so a row in the same second as a bound can land on the wrong side. For a one-hour window
    // starting at T, SQL fetches from T minus one day to T plus 25 hours.
    val queryFrom = fromInclusive - 1.toDuration(DurationUnit.DAYS)
    val queryTo = toExclusive + 1.toDuration(DurationUnit.DAYS)
    c.prepareStatement(
      "SELECT entry_json FROM roi_cost_entry" +
        " WHERE tenant_id = ? AND recorded_at >= ? AND recorded_at < ?" +
        " ORDER BY recorded_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, queryFrom.toString())
      ps.setString(3, queryTo.toString())
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            val entry = json.decodeFromString(RoiCostEntry.serializer(), rs.getString(1))
            // The exact half-open test decides membership. A row at T minus one second is fetched
            // by the widened query but dropped here, and so is a row exactly at toExclusive.
            if (entry.recordedAt >= fromInclusive && entry.recordedAt < toExclusive) {
              add(entry)
            }
          }
        }
      }
    }.sortedWith(compareBy(RoiCostEntry::recordedAt, RoiCostEntry::entryId))
  }

  /**
   * Returns each value entry of the tenant at its current classification, because updates rewrite
   * entry_json in place. A tenant with no rows gives an empty list.
   */
  fun loadValueEntries(tenantId: String): List<RoiValueEntry> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT entry_json FROM roi_value_entry WHERE tenant_id = ? ORDER BY recorded_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) add(json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1)))
        }
      }
    }.sortedWith(compareBy(RoiValueEntry::recordedAt, RoiValueEntry::entryId))
  }

  /** Value ROI entries inside the half-open window ['fromInclusive', 'toExclusive'). */
  fun loadValueEntries(
    tenantId: String,
    fromInclusive: Instant,
    toExclusive: Instant,
  ): List<RoiValueEntry> = db.withConnection { c ->
    require(fromInclusive < toExclusive) { "value entry window must be increasing" }
    // The same one-day widening as the windowed cost loader is used, for the same text-comparison
    // reason. The decoded recordedAt check below then trims rows to the exact window.
    val queryFrom = fromInclusive - 1.toDuration(DurationUnit.DAYS)
    val queryTo = toExclusive + 1.toDuration(DurationUnit.DAYS)
    c.prepareStatement(
      "SELECT entry_json FROM roi_value_entry" +
        " WHERE tenant_id = ? AND recorded_at >= ? AND recorded_at < ?" +
        " ORDER BY recorded_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, queryFrom.toString())
      ps.setString(3, queryTo.toString())
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            val entry = json.decodeFromString(RoiValueEntry.serializer(), rs.getString(1))
            if (entry.recordedAt >= fromInclusive && entry.recordedAt < toExclusive) {
              add(entry)
            }
          }
        }
      }
    }.sortedWith(compareBy(RoiValueEntry::recordedAt, RoiValueEntry::entryId))
  }

  /** Appends one classification transition (accepted or rejected) to the audit log. */
  fun insertClassificationTransition(transition: ValueClassificationTransition): Int = db.withConnection { c ->
    require(transition.transitionId.isNotBlank()) { "transitionId must not be blank" }
    // Only the identifying and audit text fields are checked. Nothing compares from with to, so
    // unlike updateValueEntryClassification this log accepts transitions that skip or repeat a
    // rung, rejected ones included.
    require(transition.tenantId.isNotBlank()) { "transition tenantId must not be blank" }
    require(transition.valueEntryId.isNotBlank()) { "transition valueEntryId must not be blank" }
    require(transition.reason.isNotBlank()) { "transition reason must not be blank" }
    require(transition.actor.isNotBlank()) { "transition actor must not be blank" }
    require(transition.traceId.isNotBlank()) { "transition traceId must not be blank" }

    try {
      c.prepareStatement(
        "INSERT INTO value_classification_transition(transition_id, tenant_id, value_entry_id," +
          " from_class, to_class, accepted, actor, occurred_at, transition_json)" +
          " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, transition.transitionId)
        ps.setString(2, transition.tenantId)
        ps.setString(3, transition.valueEntryId)
        ps.setString(4, transition.from.name)
        ps.setString(5, transition.to.name)
        // The accepted flag is stored as the integer 1 or 0, so queries on the column must compare
        // against these integers.
        ps.setInt(6, if (transition.accepted) 1 else 0)
        ps.setString(7, transition.actor)
        ps.setString(8, transition.occurredAt.toString())
        ps.setString(9, json.encodeToString(ValueClassificationTransition.serializer(), transition))
        ps.executeUpdate().also { inserted ->
          require(inserted == 1) {
            "transition insert affected $inserted rows for ${transition.transitionId}"
          }
        }
      }
    } catch (e: SQLException) {
      // The SQLException is kept as the cause; row-count failures above escape as
      // IllegalArgumentException without this wrapping.
      throw IllegalArgumentException(
        "duplicate or invalid classification transition: ${transition.transitionId}",
        e,
      )
    }
  }

  /**
   * Returns one value entry's transition log within a tenant, oldest first. It is re-sorted in
   * memory by occurredAt, then transitionId, and an entry with no logged transitions yields an
   * empty list.
   */
  fun loadClassificationTransitions(tenantId: String, valueEntryId: String): List<ValueClassificationTransition> =
    db.withConnection { c ->
      c.prepareStatement(
        "SELECT transition_json FROM value_classification_transition" +
          " WHERE tenant_id = ? AND value_entry_id = ? ORDER BY occurred_at ASC",
      ).use { ps ->
        ps.setString(1, tenantId)
        ps.setString(2, valueEntryId)
        ps.executeQuery().use { rs ->
          buildList {
            while (rs.next()) {
              add(json.decodeFromString(ValueClassificationTransition.serializer(), rs.getString(1)))
            }
          }
        }
      }.sortedWith(compareBy(ValueClassificationTransition::occurredAt, ValueClassificationTransition::transitionId))
    }

  /** Appends a human intervention record. Duplicate recordIds are rejected. */
  fun insertHumanIntervention(record: HumanInterventionRecord): Int = db.withConnection { c ->
    require(record.recordId.isNotBlank()) { "intervention recordId must not be blank" }
    // Record id, description and trace id are the fields checked before binding.
    require(record.description.isNotBlank()) { "intervention description must not be blank" }
    require(record.traceId.isNotBlank()) { "intervention traceId must not be blank" }

    try {
      c.prepareStatement(
        "INSERT INTO human_intervention(record_id, tenant_id, executive_instance_id, kind," +
          " human_minutes, hidden_rescue, occurred_at, record_json)" +
          " VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, record.recordId)
        ps.setString(2, record.tenantId)
        ps.setString(3, record.executiveInstanceId)
        ps.setString(4, record.kind.name)
        // humanMinutes is bound as a long, and hiddenRescue, like the other booleans here, is
        // stored as 1 or 0.
        ps.setLong(5, record.humanMinutes)
        ps.setInt(6, if (record.hiddenRescue) 1 else 0)
        ps.setString(7, record.occurredAt.toString())
        ps.setString(8, json.encodeToString(HumanInterventionRecord.serializer(), record))
        // The count from executeUpdate is returned as is, without the equals-one check used for
        // cost and value entries.
        ps.executeUpdate()
      }
    } catch (e: SQLException) {
      throw IllegalArgumentException("duplicate or invalid human intervention: ${record.recordId}", e)
    }
  }

  /**
   * Returns all interventions for the tenant, ordered by decoded occurredAt, then recordId.
   */
  fun loadHumanInterventions(tenantId: String): List<HumanInterventionRecord> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT record_json FROM human_intervention WHERE tenant_id = ? ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            add(json.decodeFromString(HumanInterventionRecord.serializer(), rs.getString(1)))
          }
        }
      }
    }.sortedWith(compareBy(HumanInterventionRecord::occurredAt, HumanInterventionRecord::recordId))
  }

  fun loadHumanInterventions(
    tenantId: String,
    fromInclusive: Instant,
    toExclusive: Instant,
  ): List<HumanInterventionRecord> = db.withConnection { c ->
    require(fromInclusive < toExclusive) { "human intervention window must be increasing" }
    // The same widening and exact filter as the cost window apply, on occurred_at; the boundary
    // example there holds unchanged.
    val queryFrom = fromInclusive - 1.toDuration(DurationUnit.DAYS)
    val queryTo = toExclusive + 1.toDuration(DurationUnit.DAYS)
    c.prepareStatement(
      "SELECT record_json FROM human_intervention" +
        " WHERE tenant_id = ? AND occurred_at >= ? AND occurred_at < ?" +
        " ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, queryFrom.toString())
      ps.setString(3, queryTo.toString())
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            val record = json.decodeFromString(HumanInterventionRecord.serializer(), rs.getString(1))
            if (record.occurredAt >= fromInclusive && record.occurredAt < toExclusive) {
              add(record)
            }
          }
        }
      }
    }.sortedWith(compareBy(HumanInterventionRecord::occurredAt, HumanInterventionRecord::recordId))
  }

  /**
   * Four string fields must be non-blank before binding. Any SQLException during insert becomes
   * IllegalArgumentException, and the raw row count is returned.
   */
  fun insertAutonomousAction(record: AutonomousActionRecord): Int = db.withConnection { c ->
    require(record.recordId.isNotBlank()) { "autonomous action recordId must not be blank" }
    require(record.tenantId.isNotBlank()) { "autonomous action tenantId must not be blank" }
    require(record.description.isNotBlank()) { "autonomous action description must not be blank" }
    require(record.traceId.isNotBlank()) { "autonomous action traceId must not be blank" }

    try {
      c.prepareStatement(
        "INSERT INTO autonomous_action(record_id, tenant_id, executive_instance_id, succeeded," +
          " occurred_at, record_json) VALUES(?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, record.recordId)
        ps.setString(2, record.tenantId)
        ps.setString(3, record.executiveInstanceId)
        // succeeded is stored as the integer 1 or 0.
        ps.setInt(4, if (record.succeeded) 1 else 0)
        ps.setString(5, record.occurredAt.toString())
        ps.setString(6, json.encodeToString(AutonomousActionRecord.serializer(), record))
        ps.executeUpdate()
      }
    } catch (e: SQLException) {
      throw IllegalArgumentException("duplicate or invalid autonomous action: ${record.recordId}", e)
    }
  }

  fun loadAutonomousActions(tenantId: String): List<AutonomousActionRecord> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT record_json FROM autonomous_action WHERE tenant_id = ? ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) add(json.decodeFromString(AutonomousActionRecord.serializer(), rs.getString(1)))
        }
      }
    }.sortedWith(compareBy(AutonomousActionRecord::occurredAt, AutonomousActionRecord::recordId))
  }

  /**
   * The window is half-open and must be strictly increasing. It is widened by a day in SQL and
   * then cut to exact instants on the decoded occurredAt.
   */
  fun loadAutonomousActions(
    tenantId: String,
    fromInclusive: Instant,
    toExclusive: Instant,
  ): List<AutonomousActionRecord> = db.withConnection { c ->
    require(fromInclusive < toExclusive) { "autonomous action window must be increasing" }
    val queryFrom = fromInclusive - 1.toDuration(DurationUnit.DAYS)
    val queryTo = toExclusive + 1.toDuration(DurationUnit.DAYS)
    c.prepareStatement(
      "SELECT record_json FROM autonomous_action" +
        " WHERE tenant_id = ? AND occurred_at >= ? AND occurred_at < ?" +
        " ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, queryFrom.toString())
      ps.setString(3, queryTo.toString())
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            val record = json.decodeFromString(AutonomousActionRecord.serializer(), rs.getString(1))
            if (record.occurredAt >= fromInclusive && record.occurredAt < toExclusive) {
              add(record)
            }
          }
        }
      }
    }.sortedWith(compareBy(AutonomousActionRecord::occurredAt, AutonomousActionRecord::recordId))
  }

  /**
   * The record is bound straight to the statement with no require checks before it; any
   * SQLException becomes IllegalArgumentException.
   */
  fun insertModelWorkload(record: ModelWorkloadRecord): Int = db.withConnection { c ->
    try {
      c.prepareStatement(
        "INSERT INTO model_workload(workload_id, tenant_id, executive_id, task_class," +
          " provider, model, quality_result, direct_cost_usd, occurred_at, workload_json)" +
          " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, record.workloadId)
        ps.setString(2, record.tenantId)
        ps.setString(3, record.executiveId)
        ps.setString(4, record.taskClass)
        ps.setString(5, record.provider)
        ps.setString(6, record.model)
        // qualityResult is stored by enum name, like the other enum columns.
        ps.setString(7, record.qualityResult.name)
        ps.setDouble(8, record.directCostUsd)
        ps.setString(9, record.occurredAt.toString())
        ps.setString(10, json.encodeToString(ModelWorkloadRecord.serializer(), record))
        ps.executeUpdate()
      }
    } catch (e: SQLException) {
      throw IllegalArgumentException("duplicate or invalid model workload: ${record.workloadId}", e)
    }
  }

  fun loadModelWorkloads(tenantId: String): List<ModelWorkloadRecord> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT workload_json FROM model_workload WHERE tenant_id = ? ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) add(json.decodeFromString(ModelWorkloadRecord.serializer(), rs.getString(1)))
        }
      }
    }.sortedWith(compareBy(ModelWorkloadRecord::occurredAt, ModelWorkloadRecord::workloadId))
  }

  /**
   * The window is half-open and must be strictly increasing. SQL fetches a day beyond each bound,
   * and the occurredAt check below keeps only rows inside the exact window.
   */
  fun loadModelWorkloads(
    tenantId: String,
    fromInclusive: Instant,
    toExclusive: Instant,
  ): List<ModelWorkloadRecord> = db.withConnection { c ->
    require(fromInclusive < toExclusive) { "model workload range must be increasing" }
    val queryFrom = fromInclusive - 1.toDuration(DurationUnit.DAYS)
    val queryTo = toExclusive + 1.toDuration(DurationUnit.DAYS)
    c.prepareStatement(
      "SELECT workload_json FROM model_workload" +
        " WHERE tenant_id = ? AND occurred_at >= ? AND occurred_at < ?" +
        " ORDER BY occurred_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.setString(2, queryFrom.toString())
      ps.setString(3, queryTo.toString())
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) {
            val workload = json.decodeFromString(ModelWorkloadRecord.serializer(), rs.getString(1))
            if (workload.occurredAt >= fromInclusive && workload.occurredAt < toExclusive) {
              add(workload)
            }
          }
        }
      }
    }.sortedWith(compareBy(ModelWorkloadRecord::occurredAt, ModelWorkloadRecord::workloadId))
  }

  /**
   * Creates the row with all typed columns filled. Later edits go through updatePricingExperiment,
   * which changes only the JSON.
   */
  fun insertPricingExperiment(experiment: PricingExperiment): Int = db.withConnection { c ->
    try {
      c.prepareStatement(
        "INSERT INTO pricing_experiment(experiment_id, tenant_id, executive_id, offer," +
          " list_price, currency, created_at, experiment_json)" +
          " VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
      ).use { ps ->
        ps.setString(1, experiment.experimentId)
        ps.setString(2, experiment.tenantId)
        ps.setString(3, experiment.executiveId)
        ps.setString(4, experiment.offer)
        ps.setDouble(5, experiment.listPrice)
        ps.setString(6, experiment.currency)
        ps.setString(7, experiment.createdAt.toString())
        ps.setString(8, json.encodeToString(PricingExperiment.serializer(), experiment))
        ps.executeUpdate()
      }
    } catch (e: SQLException) {
      throw IllegalArgumentException("duplicate or invalid pricing experiment: ${experiment.experimentId}", e)
    }
  }

  /** Rewrites the stored JSON of an existing pricing experiment; fails if the row does not exist. */
  fun updatePricingExperiment(experiment: PricingExperiment): Int = db.withConnection { c ->
    c.prepareStatement(
      "UPDATE pricing_experiment SET experiment_json = ? WHERE tenant_id = ? AND experiment_id = ?",
    ).use { ps ->
      ps.setString(1, json.encodeToString(PricingExperiment.serializer(), experiment))
      // Only experiment_json is rewritten. Offer, list_price, currency, executive_id and
      // created_at keep their insert-time values, while loadPricingExperiments decodes the JSON
      // and so returns the new version.
      ps.setString(2, experiment.tenantId)
      ps.setString(3, experiment.experimentId)
      // Matching is on tenant and experiment id, so an experiment under another tenant counts as
      // not found. This method has no SQLException handling, so database errors propagate
      // unchanged.
      ps.executeUpdate().also { updated ->
        require(updated == 1) {
          "pricing experiment not found for tenant ${experiment.tenantId}: ${experiment.experimentId}"
        }
      }
    }
  }

  /**
   * Returns the tenant's experiments ordered by decoded createdAt, then experimentId.
   */
  fun loadPricingExperiments(tenantId: String): List<PricingExperiment> = db.withConnection { c ->
    c.prepareStatement(
      "SELECT experiment_json FROM pricing_experiment WHERE tenant_id = ? ORDER BY created_at ASC",
    ).use { ps ->
      ps.setString(1, tenantId)
      ps.executeQuery().use { rs ->
        buildList {
          while (rs.next()) add(json.decodeFromString(PricingExperiment.serializer(), rs.getString(1)))
        }
      }
    }.sortedWith(compareBy(PricingExperiment::createdAt, PricingExperiment::experimentId))
  }

  /**
   * Both insertValueEntry and updateValueEntryClassification call this, so they reject the same
   * malformed entries before touching the database.
   */
  private fun validateValueEntryInvariants(entry: RoiValueEntry) {
    require(entry.entryId.isNotBlank()) { "value entryId must not be blank" }
    require(entry.tenantId.isNotBlank()) { "value tenantId must not be blank" }
    require(entry.description.isNotBlank()) { "value description must not be blank" }
    require(entry.traceId.isNotBlank()) { "value traceId must not be blank" }
    // The amount rule matches cost entries: NaN and infinities fail, and zero passes.
    require(entry.amount.isFinite() && entry.amount >= 0.0) { "value amount must be finite and non-negative" }

    // With no else branch, each ValueClassification constant needs its own case here.
    when (entry.classification) {
      ValueClassification.CLAIMED_VALUE, ValueClassification.ESTIMATED_VALUE -> {
        // evidence refs are optional for these grades
      }
      ValueClassification.OBSERVED_VALUE -> {
        // isNullOrBlank rejects null, empty and whitespace-only refs alike.
        require(!entry.evidenceRef.isNullOrBlank()) { "OBSERVED_VALUE requires observation evidenceRef" }
      }
      ValueClassification.ATTRIBUTABLE_VALUE -> {
        // The top rung needs both refs. With evidenceRef set but attributionEvidenceRef null, the
        // second require fails. Since updates move one rung at a time, the entity passed for the
        // step to ATTRIBUTABLE_VALUE must already carry both.
        require(!entry.evidenceRef.isNullOrBlank()) { "ATTRIBUTABLE_VALUE requires observation evidenceRef" }
        require(!entry.attributionEvidenceRef.isNullOrBlank()) {
          "ATTRIBUTABLE_VALUE requires attributionEvidenceRef"
        }
      }
    }
  }
}
