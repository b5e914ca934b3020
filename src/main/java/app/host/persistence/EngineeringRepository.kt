/*
 * Persists engineering domain objects as JSON text in SQL tables, one table per kind of object,
 * through the Database passed in at construction. Each write serializes the whole object into a
 * JSON column and copies a few of its fields into plain columns, which the reads use as keys,
 * filters and sort order. Each read selects only the JSON column and decodes it, so the caller
 * never sees the plain column values. Upserts use ON CONFLICT on a key column and refresh only
 * some columns, while inserts have no conflict clause. The one piece of shared state is the Json
 * instance, and no method needs another to have run first.
 */
package app.host.persistence

import app.shared.domain.EngineeringBenchmarkResult
import app.shared.domain.EngineeringBenchmarkRun
import app.shared.domain.EngineeringBenchmarkTask
import app.shared.domain.EngineeringCorpusRecord
import app.shared.domain.EngineeringEvidence
import app.shared.domain.EngineeringModelCandidate
import app.shared.domain.EngineeringTask
import app.shared.domain.EngineeringToolRecord
import app.shared.domain.ModelResearchRecord

import kotlinx.serialization.json.Json

/**
 * Stored engineering records: a task's status, its evidence, model
 * candidates, benchmark rows, corpus records, tool records and research
 * snapshots. Evidence is append-only; the repository offers no deletion.
 */
class EngineeringRepository(private val db: Database) {
    /**
     * Every encode and decode uses this instance. encodeDefaults writes properties that still hold
     * their default values into the stored JSON. ignoreUnknownKeys lets decoding skip keys the
     * current domain class does not declare, so such keys do not cause an error.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // ---- tasks ----

    fun upsertTask(task: EngineeringTask): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_task(task_id, repository_id, task_class, risk_class, status, created_at, task_json)" +
                "\n               VALUES(?, ?, ?, ?, ?, ?, ?)" +
                "\n               ON CONFLICT(task_id) DO UPDATE SET status = excluded.status, task_json = excluded.task_json",
        ).use { ps ->
            ps.setString(1, task.taskId)
            // On conflict only status and task_json are rewritten. repository_id, task_class,
            // risk_class and created_at keep the values from the first insert, even when a later
            // task with the same id carries different ones inside its JSON.
            ps.setString(2, task.repositoryId)
            ps.setString(3, task.taskClass.name)
            ps.setString(4, task.riskClass.name)
            // Enum columns store .name, so a status string passed to loadTasks must match the enum
            // constant name exactly, case included.
            ps.setString(5, task.status.name)
            // Stored as the text of toString(), and loadTasks sorts on this text, so task order
            // follows string comparison of that form.
            ps.setString(6, task.createdAt.toString())
            ps.setString(7, json.encodeToString(EngineeringTask.serializer(), task))
            // Returns the row count the driver reports for the statement.
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row has the id. Otherwise it decodes task_json, so the task reflects
     * the latest upsert even where the plain columns still hold first-insert values.
     */
    fun loadTask(taskId: String): EngineeringTask? = db.withConnection { c ->
        c.prepareStatement("SELECT task_json FROM engineering_task WHERE task_id = ?").use { ps ->
            ps.setString(1, taskId)
            // The labeled return leaves the withConnection lambda with null. Because use is
            // inline, the result set and statement are still closed on that path.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(EngineeringTask.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * A null status returns every task. Any other string must equal the stored status column
     * exactly, and no match gives an empty list.
     */
    fun loadTasks(status: String? = null): List<EngineeringTask> = db.withConnection { c ->
        if (status == null) {
            // A plain Statement is enough because this query has no parameters. The filtered
            // branch needs a PreparedStatement to bind the status.
            c.createStatement().executeQuery("SELECT task_json FROM engineering_task ORDER BY created_at ASC").use { rs ->
                buildList {
                    // If any row's JSON fails to decode, the whole call throws instead of skipping
                    // that row.
                    while (rs.next()) add(json.decodeFromString(EngineeringTask.serializer(), rs.getString(1)))
                }
            }
        } else {
            c.prepareStatement("SELECT task_json FROM engineering_task WHERE status = ? ORDER BY created_at ASC").use { ps ->
                ps.setString(1, status)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(json.decodeFromString(EngineeringTask.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // ---- evidence (appended, never edited) ----

    fun insertEvidence(evidence: EngineeringEvidence): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_evidence(evidence_id, task_id, occurred_at, evidence_json)" +
                "\n               VALUES(?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, evidence.evidenceId)
            // This is a plain INSERT with no conflict clause, so it never overwrites an existing
            // evidence row.
            ps.setString(2, evidence.taskId)
            ps.setString(3, evidence.occurredAt.toString())
            ps.setString(4, json.encodeToString(EngineeringEvidence.serializer(), evidence))
            ps.executeUpdate()
        }
    }

    /**
     * Rows are ordered by the occurred_at text. An unknown task id yields an empty list, not null.
     */
    fun loadEvidence(taskId: String): List<EngineeringEvidence> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT evidence_json FROM engineering_evidence WHERE task_id = ? ORDER BY occurred_at ASC",
        ).use { ps ->
            ps.setString(1, taskId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(EngineeringEvidence.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // ---- model candidates ----

    fun upsertCandidate(candidate: EngineeringModelCandidate): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_model_candidate(candidate_id, model_class, provider, model, availability, candidate_json)" +
                "\n               VALUES(?, ?, ?, ?, ?, ?)" +
                "\n               ON CONFLICT(candidate_id) DO UPDATE SET availability = excluded.availability, candidate_json = excluded.candidate_json",
        ).use { ps ->
            ps.setString(1, candidate.candidateId)
            // On conflict only availability and candidate_json change. model_class, provider and
            // model stay as first written, so filtering loadCandidates by model_class matches on
            // the original class.
            ps.setString(2, candidate.modelClass.name)
            ps.setString(3, candidate.provider)
            ps.setString(4, candidate.model)
            ps.setString(5, candidate.availability.name)
            ps.setString(6, json.encodeToString(EngineeringModelCandidate.serializer(), candidate))
            ps.executeUpdate()
        }
    }

    /**
     * A null modelClass returns every candidate. Neither query has an ORDER BY, so the list comes
     * back in whatever order the database returns.
     */
    fun loadCandidates(modelClass: String? = null): List<EngineeringModelCandidate> = db.withConnection { c ->
        if (modelClass == null) {
            c.createStatement().executeQuery("SELECT candidate_json FROM engineering_model_candidate").use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(EngineeringModelCandidate.serializer(), rs.getString(1)))
                }
            }
        } else {
            c.prepareStatement("SELECT candidate_json FROM engineering_model_candidate WHERE model_class = ?").use { ps ->
                ps.setString(1, modelClass)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(json.decodeFromString(EngineeringModelCandidate.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // ---- benchmarks ----

    fun upsertBenchmarkTask(task: EngineeringBenchmarkTask): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_benchmark_task(benchmark_task_id, task_class, version, task_json)" +
                "\n               VALUES(?, ?, ?, ?)" +
                "\n               ON CONFLICT(benchmark_task_id) DO UPDATE SET version = excluded.version, task_json = excluded.task_json",
        ).use { ps ->
            ps.setString(1, task.benchmarkTaskId)
            ps.setString(2, task.taskClass.name)
            // The version is bound as an integer and replaced on conflict along with task_json.
            // task_class is kept from the first insert.
            ps.setInt(3, task.version)
            ps.setString(4, json.encodeToString(EngineeringBenchmarkTask.serializer(), task))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every benchmark task, with no filter and no set order.
     */
    fun loadBenchmarkTasks(): List<EngineeringBenchmarkTask> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT task_json FROM engineering_benchmark_task").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(EngineeringBenchmarkTask.serializer(), rs.getString(1)))
            }
        }
    }

    fun upsertBenchmarkRun(run: EngineeringBenchmarkRun): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_benchmark_run(run_id, name, status, started_at, run_json)" +
                "\n               VALUES(?, ?, ?, ?, ?)" +
                "\n               ON CONFLICT(run_id) DO UPDATE SET status = excluded.status, run_json = excluded.run_json",
        ).use { ps ->
            ps.setString(1, run.runId)
            // name and started_at are written only on the first insert. Later upserts for the same
            // run id refresh only status and run_json.
            ps.setString(2, run.name)
            ps.setString(3, run.status.name)
            ps.setString(4, run.startedAt.toString())
            ps.setString(5, json.encodeToString(EngineeringBenchmarkRun.serializer(), run))
            ps.executeUpdate()
        }
    }

    /**
     * Uses the same lookup pattern as loadTask: null for an unknown run id, otherwise the JSON
     * from the latest upsert.
     */
    fun loadBenchmarkRun(runId: String): EngineeringBenchmarkRun? = db.withConnection { c ->
        c.prepareStatement("SELECT run_json FROM engineering_benchmark_run WHERE run_id = ?").use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(EngineeringBenchmarkRun.serializer(), rs.getString(1))
            }
        }
    }

    fun insertBenchmarkResult(result: EngineeringBenchmarkResult): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_benchmark_result(result_id, run_id, benchmark_task_id, candidate_id, recorded_at, result_json)" +
                "\n               VALUES(?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, result.resultId)
            // run_id, benchmark_task_id and candidate_id are copied into columns, but this class
            // filters on run_id only. The plain INSERT never replaces an earlier result.
            ps.setString(2, result.runId)
            ps.setString(3, result.benchmarkTaskId)
            ps.setString(4, result.candidateId)
            ps.setString(5, result.recordedAt.toString())
            ps.setString(6, json.encodeToString(EngineeringBenchmarkResult.serializer(), result))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every result recorded for the run, in no set order. An unknown run id gives an empty
     * list.
     */
    fun loadBenchmarkResults(runId: String): List<EngineeringBenchmarkResult> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT result_json FROM engineering_benchmark_result WHERE run_id = ?",
        ).use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(EngineeringBenchmarkResult.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // ---- corpus (append-only) ----

    fun insertCorpusRecord(record: EngineeringCorpusRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_corpus_record(corpus_record_id, learning_class, tenant_id, recorded_at, record_json)" +
                "\n               VALUES(?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, record.corpusRecordId)
            ps.setString(2, record.learningClass.name)
            // tenant_id gets its own column, but loadCorpusRecords filters by learning class only,
            // so its results can mix tenants.
            ps.setString(3, record.tenantId)
            ps.setString(4, record.recordedAt.toString())
            ps.setString(5, json.encodeToString(EngineeringCorpusRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * A null learningClass returns every corpus record. Otherwise the string must equal the stored
     * enum name exactly.
     */
    fun loadCorpusRecords(learningClass: String? = null): List<EngineeringCorpusRecord> = db.withConnection { c ->
        if (learningClass == null) {
            c.createStatement().executeQuery("SELECT record_json FROM engineering_corpus_record").use { rs ->
                buildList {
                    // Like the other list reads, this decodes record_json and never reads the
                    // plain columns back.
                    while (rs.next()) add(json.decodeFromString(EngineeringCorpusRecord.serializer(), rs.getString(1)))
                }
            }
        } else {
            c.prepareStatement("SELECT record_json FROM engineering_corpus_record WHERE learning_class = ?").use { ps ->
                ps.setString(1, learningClass)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(json.decodeFromString(EngineeringCorpusRecord.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    // ---- tools ----

    fun upsertToolRecord(record: EngineeringToolRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO engineering_tool_record(tool, availability, record_json)" +
                "\n               VALUES(?, ?, ?)" +
                "\n               ON CONFLICT(tool) DO UPDATE SET availability = excluded.availability, record_json = excluded.record_json",
        ).use { ps ->
            ps.setString(1, record.tool)
            // The tool string is the conflict key, so a second record for the same tool replaces
            // availability and record_json in that row.
            ps.setString(2, record.availability.name)
            ps.setString(3, json.encodeToString(EngineeringToolRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * Sorted by the tool column, which holds the same string as each record's tool field because
     * that column is the conflict key.
     */
    fun loadToolRecords(): List<EngineeringToolRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT record_json FROM engineering_tool_record ORDER BY tool").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(EngineeringToolRecord.serializer(), rs.getString(1)))
            }
        }
    }

    // ---- provider research ----

    fun upsertResearchRecord(record: ModelResearchRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO model_research_record(model, provider, record_json)" +
                "\n               VALUES(?, ?, ?)" +
                "\n               ON CONFLICT(model) DO UPDATE SET record_json = excluded.record_json",
        ).use { ps ->
            ps.setString(1, record.model)
            // The conflict is on model alone, so records with the same model but different
            // providers share one row. provider is not in the update, so the column keeps the
            // first provider while record_json takes the newer one.
            ps.setString(2, record.provider)
            ps.setString(3, json.encodeToString(ModelResearchRecord.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * Decoded from record_json and sorted by the model key. Provider values in the returned
     * records come from the JSON, not from the provider column.
     */
    fun loadResearchRecords(): List<ModelResearchRecord> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT record_json FROM model_research_record ORDER BY model").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(ModelResearchRecord.serializer(), rs.getString(1)))
            }
        }
    }
}
