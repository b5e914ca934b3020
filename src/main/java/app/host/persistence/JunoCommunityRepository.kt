/*
 * Stores the community domain's records in SQL tables and reads them back. Each row holds a few
 * plain columns next to the whole object encoded as JSON with one shared Json instance. Upserts
 * use ON CONFLICT to replace a row in place and raise a version counter kept by the table. Inserts
 * only append rows. Readers decode only the JSON column, so the plain columns serve querying and
 * sorting while the blob is what callers get back. Every list query sorts by the stored created_at
 * text, and loadRestartState calls the list readers one after another to rebuild the full state
 * after a restart, each through its own db.withConnection call.
 */
package app.host.persistence

import app.shared.domain.AdvocacyProposal
import app.shared.domain.AmbassadorCandidate
import app.shared.domain.ChampionCandidate
import app.shared.domain.CommunicationProposal
import app.shared.domain.Community
import app.shared.domain.CommunityDecision
import app.shared.domain.CommunityExperiment
import app.shared.domain.CommunityHealthAssessment
import app.shared.domain.CommunityLesson
import app.shared.domain.CommunityMetric
import app.shared.domain.CommunityObjective
import app.shared.domain.CommunityRealObjective
import app.shared.domain.CommunityRisk
import app.shared.domain.ConsentReference
import app.shared.domain.ContributionRecord
import app.shared.domain.EducationResource
import app.shared.domain.EventProposal
import app.shared.domain.FeedbackSignal
import app.shared.domain.FeedbackTheme
import app.shared.domain.IncentiveProposal
import app.shared.domain.JunoRestartState
import app.shared.domain.JunoReuseReceipt
import app.shared.domain.JunoRuntimeEvaluation
import app.shared.domain.MemberReference
import app.shared.domain.MemberValueRecord
import app.shared.domain.ModerationCase
import app.shared.domain.ProgrammeProposal
import app.shared.domain.RecognitionProposal
import app.shared.domain.ReuseMatrixEntry
import app.shared.domain.RoutedSignal
import app.shared.domain.SentimentRecord
import app.shared.domain.TrustSafetyIncident

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * The class keeps no cached rows. Its only state is the Json configuration, and everything else is
 * read from or written through db on each call, so the results of two calls reflect whatever the
 * tables held at each moment.
 */
class JunoCommunityRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys lets rows that were written with extra fields still decode into the
     * current classes instead of throwing. encodeDefaults writes properties that still hold their
     * default values, so each stored blob carries every property rather than only the ones that
     * differ from defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Returns the same Json instance used for the JSON columns. Callers that build payloads for
     * this repository, such as the payloadJson passed to insertHandoffJson, can encode them with
     * identical settings.
     */
    fun json(): Json = json

    // --- CommunityObjective ---
    fun upsertObjective(objective: CommunityObjective): Instant {
        // This write time becomes updated_at and is also the return value. created_at is taken
        // from the objective itself, so the two columns can hold quite different instants.
        val now = Clock.System.now()
        // created_at is not in the SET list. A repeated objectiveId therefore keeps the created_at
        // of its first insert, while type, stage, flag, updated_at and the JSON are all replaced
        // by the new values. ON CONFLICT(objective_id) needs a unique constraint on that column to
        // match an existing row.
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_objective(
                 objective_id, objective_type, lifecycle_stage, is_real_objective,
                 created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 objective_type=excluded.objective_type,
                 lifecycle_stage=excluded.lifecycle_stage,
                 is_real_objective=excluded.is_real_objective,
                 updated_at=excluded.updated_at,
                 objective_json=excluded.objective_json
            """).use { ps ->
                ps.setString(1, objective.objectiveId)
                // Enums are stored by name as text. These columns exist for querying only, since
                // loadObjective and listObjectives decode the JSON blob and never read them.
                ps.setString(2, objective.type.name)
                ps.setString(3, objective.lifecycleStage.name)
                // setInt turns the Boolean into the integer 1 for true and 0 for false.
                ps.setInt(4, if (objective.isRealObjective) 1 else 0)
                // Instant.toString gives ISO-8601 text. This is the value that the ORDER BY
                // created_at in listObjectives sorts on, as text rather than as a parsed time.
                ps.setString(5, objective.createdAt.toString())
                ps.setString(6, now.toString())
                // The blob is encoded from the same object whose fields fill the plain columns.
                // Readers rebuild the objective only from this text, so anything missing here is
                // lost on load.
                ps.setString(7, json.encodeToString(CommunityObjective.serializer(), objective))
                ps.executeUpdate()
            }
        }
        // Returns the instant written to updated_at, not the objective's createdAt.
        return now
    }

    /**
     * Returns null when no row has this id. A row whose JSON cannot be decoded makes
     * decodeFromString throw instead of returning null.
     */
    fun loadObjective(id: String): CommunityObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM juno_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, id)
            // Only the first row is read. The upsert's conflict target implies objective_id is
            // unique, so at most one row can match.
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(CommunityObjective.serializer(), rs.getString("objective_json")) else null }
        }
    }

    /**
     * Collects every row in created_at order. An empty table yields an empty list, and a single
     * undecodable row makes the whole call throw, with no partial list returned.
     */
    fun listObjectives(): List<CommunityObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM juno_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityObjective.serializer(), rs.getString("objective_json"))) } }
        }
    }

    // --- CommunityRealObjective ---
    fun upsertRealObjective(objective: CommunityRealObjective): Instant {
        // Follows the same pattern as upsertObjective but against juno_real_objective. Its
        // conflict branch also rewrites community_id, so upserting an objective under another
        // community moves the existing row rather than adding a second one.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_real_objective(
                 objective_id, community_id, title, lifecycle, is_real_objective,
                 created_at, updated_at, objective_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(objective_id) DO UPDATE SET
                 community_id=excluded.community_id, title=excluded.title,
                 lifecycle=excluded.lifecycle, is_real_objective=excluded.is_real_objective,
                 updated_at=excluded.updated_at, objective_json=excluded.objective_json
            """).use { ps ->
                ps.setString(1, objective.objectiveId)
                // community_id is kept as a plain column beside the JSON, and it is one of the
                // columns replaced on conflict.
                ps.setString(2, objective.communityId)
                // The title column receives the objective's purpose, so queries on title match
                // purpose text.
                ps.setString(3, objective.purpose)
                // lifecycleStage is written by name into the column called lifecycle.
                ps.setString(4, objective.lifecycleStage.name)
                ps.setInt(5, 1) // always flagged as a real objective
                ps.setString(6, objective.createdAt.toString())
                ps.setString(7, now.toString())
                // The blob is the only place the full object survives. loadRealObjective and
                // listRealObjectives read nothing else.
                ps.setString(8, json.encodeToString(CommunityRealObjective.serializer(), objective))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns null when the id is absent. Otherwise it decodes the single matching blob with the
     * shared settings.
     */
    fun loadRealObjective(id: String): CommunityRealObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM juno_real_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(CommunityRealObjective.serializer(), rs.getString("objective_json")) else null }
        }
    }

    /**
     * Returns every real objective sorted by the created_at text. It returns an empty list when
     * the table has no rows.
     */
    fun listRealObjectives(): List<CommunityRealObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM juno_real_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityRealObjective.serializer(), rs.getString("objective_json"))) } }
        }
    }

    // --- Community ---
    fun upsertCommunity(community: Community): Instant {
        // Community rows carry a version number that the table maintains. On conflict the
        // statement raises it and overwrites name, type, status, updated_at and JSON, but keeps
        // the first created_at.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_community(
                 community_id, community_name, community_type, community_status,
                 version, created_at, updated_at, community_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(community_id) DO UPDATE SET
                 community_name=excluded.community_name, community_type=excluded.community_type,
                 community_status=excluded.community_status,
                 version=juno_community.version+1, updated_at=excluded.updated_at,
                 community_json=excluded.community_json
            """).use { ps ->
                ps.setString(1, community.communityId)
                // community_name is filled from purpose.
                ps.setString(2, community.purpose)
                ps.setString(3, community.type.name)
                ps.setString(4, community.status.name)
                // The community's own version is used only when the row is new. On conflict the
                // statement sets version to the stored value plus one and ignores this parameter.
                // For example, a first upsert carrying version 3 stores 3, and two later upserts
                // store 4 and then 5 whatever version the object holds, while the JSON keeps the
                // object's own field.
                ps.setInt(5, community.version)
                ps.setString(6, community.createdAt.toString())
                ps.setString(7, now.toString())
                ps.setString(8, json.encodeToString(Community.serializer(), community))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns null when no community has this id. Otherwise it decodes its blob.
     */
    fun loadCommunity(id: String): Community? = db.withConnection { c ->
        c.prepareStatement("SELECT community_json FROM juno_community WHERE community_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(Community.serializer(), rs.getString("community_json")) else null }
        }
    }

    /**
     * Returns all communities in created_at text order, or an empty list when the table has no
     * rows.
     */
    fun listCommunities(): List<Community> = db.withConnection { c ->
        c.prepareStatement("SELECT community_json FROM juno_community ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(Community.serializer(), rs.getString("community_json"))) } }
        }
    }

    // --- CommunityMetric ---
    fun upsertMetric(metric: CommunityMetric): Instant {
        // On a new row, created_at and updated_at both receive this same instant. On conflict only
        // updated_at changes, so created_at records when the metricId was first upserted, not any
        // time stored inside the metric.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_metric(
                 metric_id, metric_name, dimension, version, created_at, updated_at, metric_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(metric_id) DO UPDATE SET
                 metric_name=excluded.metric_name, dimension=excluded.dimension,
                 version=juno_metric.version+1, updated_at=excluded.updated_at,
                 metric_json=excluded.metric_json
            """).use { ps ->
                ps.setString(1, metric.metricId)
                // metric_name receives the metric's definition text.
                ps.setString(2, metric.definition)
                // ifBlank replaces an empty or whitespace-only segment with UNSPECIFIED, so the
                // dimension column is never blank. The JSON blob still keeps the segment exactly
                // as given.
                ps.setString(3, metric.segment.ifBlank { "UNSPECIFIED" })
                // A new row starts at version 1, and each later upsert of the same metricId adds
                // one. After three upserts the column reads 3.
                ps.setInt(4, 1)
                ps.setString(5, now.toString())
                ps.setString(6, now.toString())
                ps.setString(7, json.encodeToString(CommunityMetric.serializer(), metric))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * No load-by-id exists for metrics. This list, ordered by first-upsert time, is the only
     * reader.
     */
    fun listMetrics(): List<CommunityMetric> = db.withConnection { c ->
        c.prepareStatement("SELECT metric_json FROM juno_metric ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityMetric.serializer(), rs.getString("metric_json"))) } }
        }
    }

    // --- CommunityHealthAssessment ---
    fun insertHealthAssessment(assessment: CommunityHealthAssessment): Instant {
        // The assessment's own createdAt serves as both the stored created_at and the return
        // value. The list order therefore follows assessment timestamps rather than write order.
        val now = assessment.createdAt
        // This INSERT has no ON CONFLICT clause, so the method never replaces an existing row.
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_health_assessment(
                 assessment_id, community_id, health_state, created_at, assessment_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, assessment.assessmentId)
                ps.setString(2, assessment.communityId)
                // the first dimension's state is stored as the health state
                ps.setString(3, assessment.dimensions.values.first().name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(CommunityHealthAssessment.serializer(), assessment))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Decodes every assessment in created_at order. The health_state column is not read here.
     */
    fun listHealthAssessments(): List<CommunityHealthAssessment> = db.withConnection { c ->
        c.prepareStatement("SELECT assessment_json FROM juno_health_assessment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityHealthAssessment.serializer(), rs.getString("assessment_json"))) } }
        }
    }

    // --- FeedbackSignal ---
    fun insertFeedbackSignal(signal: FeedbackSignal): Instant {
        // The signal's createdAt becomes the stored created_at and the return value, so callers
        // get back the instant they passed in.
        val now = signal.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_feedback_signal(
                 signal_id, feedback_type, signal_status, created_at, signal_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, signal.signalId)
                // feedback_type and signal_status are written by enum name, for querying only.
                ps.setString(2, signal.feedbackType.name)
                ps.setString(3, signal.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(FeedbackSignal.serializer(), signal))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns signals sorted by their own createdAt text.
     */
    fun listFeedbackSignals(): List<FeedbackSignal> = db.withConnection { c ->
        c.prepareStatement("SELECT signal_json FROM juno_feedback_signal ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(FeedbackSignal.serializer(), rs.getString("signal_json"))) } }
        }
    }

    // --- FeedbackTheme ---
    fun insertFeedbackTheme(theme: FeedbackTheme): Instant {
        // The theme's createdAt is stored and returned, not the current time.
        val now = theme.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_feedback_theme(
                 theme_id, source_count, created_at, theme_json)
               VALUES(?,?,?,?)""").use { ps ->
                ps.setString(1, theme.themeId)
                // source_count receives deduplicatedSourceCount as an integer, so queries on it
                // see the deduplicated count.
                ps.setInt(2, theme.deduplicatedSourceCount)
                ps.setString(3, now.toString())
                ps.setString(4, json.encodeToString(FeedbackTheme.serializer(), theme))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns themes sorted by the createdAt they carried when they were inserted.
     */
    fun listFeedbackThemes(): List<FeedbackTheme> = db.withConnection { c ->
        c.prepareStatement("SELECT theme_json FROM juno_feedback_theme ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(FeedbackTheme.serializer(), rs.getString("theme_json"))) } }
        }
    }

    // --- RoutedSignal ---
    fun insertRoutedSignal(signal: RoutedSignal): Instant {
        // routedAt fills created_at, so listRoutedSignals orders by routing time, and routedAt is
        // also what this method returns.
        val now = signal.routedAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_routed_signal(
                 route_id, signal_route, routing_status, created_at, signal_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, signal.routedSignalId)
                ps.setString(2, signal.route.name)
                ps.setString(3, signal.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(RoutedSignal.serializer(), signal))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns routed signals in routedAt order.
     */
    fun listRoutedSignals(): List<RoutedSignal> = db.withConnection { c ->
        c.prepareStatement("SELECT signal_json FROM juno_routed_signal ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(RoutedSignal.serializer(), rs.getString("signal_json"))) } }
        }
    }

    // --- ProgrammeProposal ---
    fun upsertProgramme(programme: ProgrammeProposal): Instant {
        // Versioning works as in upsertCommunity. The programme's version is stored only on first
        // insert, and each later upsert adds one to the stored value.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_programme(
                 programme_id, programme_type, programme_status, version, created_at, updated_at,
                 programme_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(programme_id) DO UPDATE SET
                 programme_type=excluded.programme_type,
                 programme_status=excluded.programme_status,
                 version=juno_programme.version+1, updated_at=excluded.updated_at,
                 programme_json=excluded.programme_json
            """).use { ps ->
                ps.setString(1, programme.programmeId)
                ps.setString(2, programme.type.name)
                ps.setString(3, programme.status.name)
                // This parameter matters only for a new row. On conflict, version becomes the
                // stored version plus one.
                ps.setInt(4, programme.version)
                // created_at comes from the programme. Because it is absent from the SET list,
                // only the first upsert's value is kept.
                ps.setString(5, programme.createdAt.toString())
                ps.setString(6, now.toString())
                ps.setString(7, json.encodeToString(ProgrammeProposal.serializer(), programme))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns null for an unknown id. Otherwise it decodes the stored programme blob.
     */
    fun loadProgramme(id: String): ProgrammeProposal? = db.withConnection { c ->
        c.prepareStatement("SELECT programme_json FROM juno_programme WHERE programme_id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(ProgrammeProposal.serializer(), rs.getString("programme_json")) else null }
        }
    }

    /**
     * Returns programmes sorted by the stored createdAt text.
     */
    fun listProgrammes(): List<ProgrammeProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT programme_json FROM juno_programme ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ProgrammeProposal.serializer(), rs.getString("programme_json"))) } }
        }
    }

    // --- EventProposal ---
    fun upsertEvent(event: EventProposal): Instant {
        // The event's createdAt fills created_at, and the returned instant is this write time,
        // which goes to updated_at.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_event(
                 event_id, event_status, version, created_at, updated_at, event_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(event_id) DO UPDATE SET
                 event_status=excluded.event_status,
                 version=juno_event.version+1, updated_at=excluded.updated_at,
                 event_json=excluded.event_json
            """).use { ps ->
                ps.setString(1, event.eventId)
                ps.setString(2, event.status.name)
                // Used only when the eventId is new. Conflicting upserts add one to the stored
                // version instead.
                ps.setInt(3, event.version)
                ps.setString(4, event.createdAt.toString())
                ps.setString(5, now.toString())
                ps.setString(6, json.encodeToString(EventProposal.serializer(), event))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns all events sorted by created_at. There is no lookup by id.
     */
    fun listEvents(): List<EventProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT event_json FROM juno_event ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(EventProposal.serializer(), rs.getString("event_json"))) } }
        }
    }

    // --- EducationResource ---
    fun upsertEducationResource(resource: EducationResource): Instant {
        // created_at is set to this write time rather than any time inside the resource. It
        // therefore marks the first upsert of the resourceId.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_education_resource(
                 resource_id, resource_type, resource_status, version, created_at, updated_at,
                 resource_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(resource_id) DO UPDATE SET
                 resource_type=excluded.resource_type,
                 resource_status=excluded.resource_status,
                 version=juno_education_resource.version+1, updated_at=excluded.updated_at,
                 resource_json=excluded.resource_json
            """).use { ps ->
                ps.setString(1, resource.resourceId)
                ps.setString(2, resource.type.name)
                ps.setString(3, resource.status.name)
                // The resource's version seeds a new row. Later upserts ignore it and add one to
                // the stored value.
                ps.setInt(4, resource.version)
                ps.setString(5, now.toString())
                ps.setString(6, now.toString())
                ps.setString(7, json.encodeToString(EducationResource.serializer(), resource))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns resources ordered by when each resourceId was first upserted.
     */
    fun listEducationResources(): List<EducationResource> = db.withConnection { c ->
        c.prepareStatement("SELECT resource_json FROM juno_education_resource ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(EducationResource.serializer(), rs.getString("resource_json"))) } }
        }
    }

    // --- ContributionRecord ---
    fun insertContribution(contribution: ContributionRecord): Instant {
        // The contribution's createdAt is stored and returned. This is a plain INSERT, so rows are
        // only ever added.
        val now = contribution.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_contribution(
                 contribution_id, contribution_type, contribution_status, created_at,
                 contribution_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, contribution.contributionId)
                // type and status are written by enum name so that they can be queried without
                // decoding the JSON.
                ps.setString(2, contribution.type.name)
                ps.setString(3, contribution.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(ContributionRecord.serializer(), contribution))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns contributions sorted by their own createdAt text.
     */
    fun listContributions(): List<ContributionRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT contribution_json FROM juno_contribution ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ContributionRecord.serializer(), rs.getString("contribution_json"))) } }
        }
    }

    // --- ChampionCandidate ---
    fun upsertChampionCandidate(candidate: ChampionCandidate): Instant {
        // Both timestamps get this instant on a new row. On conflict only updated_at and the data
        // columns change.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_champion_candidate(
                 candidate_id, recommendation, version, created_at, updated_at, candidate_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(candidate_id) DO UPDATE SET
                 recommendation=excluded.recommendation,
                 version=juno_champion_candidate.version+1, updated_at=excluded.updated_at,
                 candidate_json=excluded.candidate_json
            """).use { ps ->
                ps.setString(1, candidate.candidateId)
                // recommendation is written by enum name and rewritten on each upsert.
                ps.setString(2, candidate.recommendation.name)
                // A new candidate row starts at version 1. Each later upsert of the same
                // candidateId adds one.
                ps.setInt(3, 1)
                ps.setString(4, now.toString())
                ps.setString(5, now.toString())
                ps.setString(6, json.encodeToString(ChampionCandidate.serializer(), candidate))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns candidates in the order they were first upserted.
     */
    fun listChampionCandidates(): List<ChampionCandidate> = db.withConnection { c ->
        c.prepareStatement("SELECT candidate_json FROM juno_champion_candidate ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ChampionCandidate.serializer(), rs.getString("candidate_json"))) } }
        }
    }

    // --- AmbassadorCandidate ---
    fun upsertAmbassadorCandidate(candidate: AmbassadorCandidate): Instant {
        // Same pattern as upsertChampionCandidate, with approval_state as the queryable column.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_ambassador_candidate(
                 candidate_id, approval_state, version, created_at, updated_at, candidate_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(candidate_id) DO UPDATE SET
                 approval_state=excluded.approval_state,
                 version=juno_ambassador_candidate.version+1, updated_at=excluded.updated_at,
                 candidate_json=excluded.candidate_json
            """).use { ps ->
                ps.setString(1, candidate.candidateId)
                // approvalState is stored by name and replaced on conflict, so the column always
                // shows the latest upsert's state.
                ps.setString(2, candidate.approvalState.name)
                // The version starts at 1 here, independent of any version field inside the
                // candidate.
                ps.setInt(3, 1)
                ps.setString(4, now.toString())
                ps.setString(5, now.toString())
                ps.setString(6, json.encodeToString(AmbassadorCandidate.serializer(), candidate))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listAmbassadorCandidates(): List<AmbassadorCandidate> = db.withConnection { c ->
        c.prepareStatement("SELECT candidate_json FROM juno_ambassador_candidate ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(AmbassadorCandidate.serializer(), rs.getString("candidate_json"))) } }
        }
    }

    // --- RecognitionProposal ---
    fun insertRecognition(recognition: RecognitionProposal): Instant {
        // The current time is stored as created_at, so listRecognitions returns recognitions in
        // the order they were inserted, whatever timestamps they hold internally.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_recognition(
                 recognition_id, recognition_type, recognition_status, created_at, recognition_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, recognition.recognitionId)
                ps.setString(2, recognition.type.name)
                ps.setString(3, recognition.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(RecognitionProposal.serializer(), recognition))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listRecognitions(): List<RecognitionProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT recognition_json FROM juno_recognition ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(RecognitionProposal.serializer(), rs.getString("recognition_json"))) } }
        }
    }

    // --- IncentiveProposal ---
    fun insertIncentive(incentive: IncentiveProposal): Instant {
        // Only the status is kept as a plain column besides the id and created_at. Everything else
        // is recoverable only from the JSON.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_incentive(
                 incentive_id, incentive_status, created_at, incentive_json)
               VALUES(?,?,?,?)""").use { ps ->
                ps.setString(1, incentive.incentiveId)
                ps.setString(2, incentive.status.name)
                // created_at is the insertion time, so the list follows write order.
                ps.setString(3, now.toString())
                ps.setString(4, json.encodeToString(IncentiveProposal.serializer(), incentive))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listIncentives(): List<IncentiveProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT incentive_json FROM juno_incentive ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(IncentiveProposal.serializer(), rs.getString("incentive_json"))) } }
        }
    }

    // --- AdvocacyProposal ---
    fun insertAdvocacy(advocacy: AdvocacyProposal): Instant {
        // created_at is the insertion time, and a plain INSERT is used, so each call adds one row.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_advocacy(
                 advocacy_id, advocacy_type, advocacy_status, created_at, advocacy_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, advocacy.advocacyId)
                ps.setString(2, advocacy.type.name)
                ps.setString(3, advocacy.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(AdvocacyProposal.serializer(), advocacy))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listAdvocacies(): List<AdvocacyProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT advocacy_json FROM juno_advocacy ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(AdvocacyProposal.serializer(), rs.getString("advocacy_json"))) } }
        }
    }

    // --- CommunityExperiment ---
    fun upsertExperiment(experiment: CommunityExperiment): Instant {
        // created_at is the write time of the first upsert. The synthetic flag, type and status
        // are rewritten on every conflict.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_experiment(
                 experiment_id, experiment_type, experiment_status, synthetic, version,
                 created_at, updated_at, experiment_json)
               VALUES(?,?,?,?,?,?,?,?)
               ON CONFLICT(experiment_id) DO UPDATE SET
                 experiment_type=excluded.experiment_type,
                 experiment_status=excluded.experiment_status,
                 synthetic=excluded.synthetic,
                 version=juno_experiment.version+1, updated_at=excluded.updated_at,
                 experiment_json=excluded.experiment_json
            """).use { ps ->
                ps.setString(1, experiment.experimentId)
                ps.setString(2, experiment.type.name)
                ps.setString(3, experiment.status.name)
                // synthetic is written as 1 or 0 with setInt.
                ps.setInt(4, if (experiment.synthetic) 1 else 0)
                // The experiment's version is stored only when the row is new. Repeated upserts
                // add one to the stored value instead.
                ps.setInt(5, experiment.version)
                ps.setString(6, now.toString())
                ps.setString(7, now.toString())
                ps.setString(8, json.encodeToString(CommunityExperiment.serializer(), experiment))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns experiments in first-upsert order.
     */
    fun listExperiments(): List<CommunityExperiment> = db.withConnection { c ->
        c.prepareStatement("SELECT experiment_json FROM juno_experiment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityExperiment.serializer(), rs.getString("experiment_json"))) } }
        }
    }

    // --- ModerationCase ---
    fun insertModerationCase(moderationCase: ModerationCase): Instant {
        // The moderation case is appended with the current time as created_at, and that time is
        // returned.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_moderation_case(
                 case_id, case_type, case_status, created_at, case_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, moderationCase.caseId)
                // type and status are stored by enum name for querying. Loads rebuild the case
                // from case_json only.
                ps.setString(2, moderationCase.type.name)
                ps.setString(3, moderationCase.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(ModerationCase.serializer(), moderationCase))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listModerationCases(): List<ModerationCase> = db.withConnection { c ->
        c.prepareStatement("SELECT case_json FROM juno_moderation_case ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ModerationCase.serializer(), rs.getString("case_json"))) } }
        }
    }

    // --- TrustSafetyIncident ---
    fun insertIncident(incident: TrustSafetyIncident): Instant {
        // The incident is appended with the insertion time, which listIncidents then uses for
        // ordering.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_trust_safety_incident(
                 incident_id, incident_type, incident_status, created_at, incident_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, incident.incidentId)
                ps.setString(2, incident.type.name)
                ps.setString(3, incident.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(TrustSafetyIncident.serializer(), incident))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listIncidents(): List<TrustSafetyIncident> = db.withConnection { c ->
        c.prepareStatement("SELECT incident_json FROM juno_trust_safety_incident ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(TrustSafetyIncident.serializer(), rs.getString("incident_json"))) } }
        }
    }

    // --- ConsentReference ---
    fun upsertConsent(consent: ConsentReference): Instant {
        // Consent rows are keyed by consentReferenceId. created_at marks the first upsert, and
        // domain and state are replaced on each conflict.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_consent(
                 consent_id, consent_domain, consent_state, version, created_at, updated_at,
                 consent_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(consent_id) DO UPDATE SET
                 consent_domain=excluded.consent_domain,
                 consent_state=excluded.consent_state,
                 version=juno_consent.version+1, updated_at=excluded.updated_at,
                 consent_json=excluded.consent_json
            """).use { ps ->
                ps.setString(1, consent.consentReferenceId)
                ps.setString(2, consent.domain.name)
                ps.setString(3, consent.state.name)
                // A new consent starts at version 1. Every later upsert for the same id adds one.
                ps.setInt(4, 1)
                ps.setString(5, now.toString())
                ps.setString(6, now.toString())
                ps.setString(7, json.encodeToString(ConsentReference.serializer(), consent))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns consent references ordered by first upsert.
     */
    fun listConsentReferences(): List<ConsentReference> = db.withConnection { c ->
        c.prepareStatement("SELECT consent_json FROM juno_consent ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ConsentReference.serializer(), rs.getString("consent_json"))) } }
        }
    }

    // --- CommunicationProposal ---
    fun insertCommunication(communication: CommunicationProposal): Instant {
        // The communication is appended with the current time as created_at.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_communication(
                 communication_id, communication_type, communication_status, created_at,
                 communication_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, communication.communicationId)
                ps.setString(2, communication.type.name)
                ps.setString(3, communication.status.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(CommunicationProposal.serializer(), communication))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listCommunications(): List<CommunicationProposal> = db.withConnection { c ->
        c.prepareStatement("SELECT communication_json FROM juno_communication ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunicationProposal.serializer(), rs.getString("communication_json"))) } }
        }
    }

    // --- CommunityRisk ---
    fun upsertRisk(risk: CommunityRisk): Instant {
        // created_at comes from the risk itself and is kept from the first upsert. updated_at is
        // the write time that is returned.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_risk(
                 risk_id, risk_type, risk_status, version, created_at, updated_at, risk_json)
               VALUES(?,?,?,?,?,?,?)
               ON CONFLICT(risk_id) DO UPDATE SET
                 risk_type=excluded.risk_type, risk_status=excluded.risk_status,
                 version=juno_risk.version+1, updated_at=excluded.updated_at,
                 risk_json=excluded.risk_json
            """).use { ps ->
                ps.setString(1, risk.riskId)
                ps.setString(2, risk.type.name)
                ps.setString(3, risk.status.name)
                // A new risk row starts at version 1, whatever the risk object holds. Conflicting
                // upserts add one.
                ps.setInt(4, 1)
                ps.setString(5, risk.createdAt.toString())
                ps.setString(6, now.toString())
                ps.setString(7, json.encodeToString(CommunityRisk.serializer(), risk))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns risks ordered by their own createdAt text.
     */
    fun listRisks(): List<CommunityRisk> = db.withConnection { c ->
        c.prepareStatement("SELECT risk_json FROM juno_risk ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityRisk.serializer(), rs.getString("risk_json"))) } }
        }
    }

    // --- CommunityDecision ---
    fun insertDecision(decision: CommunityDecision): Instant {
        // The decision is appended with the insertion time as created_at, so list order is write
        // order.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_decision(
                 decision_id, decision_type, decision_outcome, created_at, decision_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, decision.decisionId)
                ps.setString(2, decision.type.name)
                // outcome is written by enum name into decision_outcome.
                ps.setString(3, decision.outcome.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(CommunityDecision.serializer(), decision))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listDecisions(): List<CommunityDecision> = db.withConnection { c ->
        c.prepareStatement("SELECT decision_json FROM juno_decision ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityDecision.serializer(), rs.getString("decision_json"))) } }
        }
    }

    // --- CommunityLesson ---
    fun insertLesson(lesson: CommunityLesson): Instant {
        // Lessons store only their id, their own createdAt and the JSON, so no field but the id
        // can be queried without decoding.
        val now = lesson.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_lesson(
                 lesson_id, created_at, lesson_json)
               VALUES(?,?,?)""").use { ps ->
                ps.setString(1, lesson.lessonId)
                ps.setString(2, now.toString())
                ps.setString(3, json.encodeToString(CommunityLesson.serializer(), lesson))
                ps.executeUpdate()
            }
        }
        return now
    }

    fun listLessons(): List<CommunityLesson> = db.withConnection { c ->
        c.prepareStatement("SELECT lesson_json FROM juno_lesson ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(CommunityLesson.serializer(), rs.getString("lesson_json"))) } }
        }
    }

    // --- ReuseMatrixEntry ---
    fun insertReuseMatrixEntry(entry: ReuseMatrixEntry): Instant {
        // This one instant supplies both the generated matrix id and the created_at column, and it
        // is also returned.
        val now = Clock.System.now()
        // The id joins the capability name with the hashCode of the timestamp text, with a minus
        // sign replaced by n. For example, with a capability named CAP and a hash of -1234567, the
        // id becomes juno-reuse-CAP-n1234567. Two entries for the same capability with the same
        // timestamp text produce the same id, and since hashCode is a 32-bit Int, different
        // timestamps can also share a suffix.
        val matrixId = "juno-reuse-${entry.capability.name}-${now.toString().hashCode().toString().replace("-", "n")}"
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_reuse_matrix(
                 matrix_id, capability, classification, created_at, entry_json)
               VALUES(?,?,?,?,?)""").use { ps ->
                ps.setString(1, matrixId)
                ps.setString(2, entry.capability.name)
                ps.setString(3, entry.classification.name)
                ps.setString(4, now.toString())
                ps.setString(5, json.encodeToString(ReuseMatrixEntry.serializer(), entry))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns entries in insertion order by the created_at text.
     */
    fun listReuseMatrix(): List<ReuseMatrixEntry> = db.withConnection { c ->
        c.prepareStatement("SELECT entry_json FROM juno_reuse_matrix ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(ReuseMatrixEntry.serializer(), rs.getString("entry_json"))) } }
        }
    }

    // --- MemberValueRecord ---
    fun upsertMemberValueRecord(record: MemberValueRecord): Instant {
        // record.createdAt is written to both created_at and updated_at and is returned. On
        // conflict, updated_at therefore becomes the record's createdAt rather than the time of
        // the upsert.
        val now = record.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_member_value(
                 record_id, community_id, version, created_at, updated_at, record_json)
               VALUES(?,?,?,?,?,?)
               ON CONFLICT(record_id) DO UPDATE SET
                 community_id=excluded.community_id,
                 version=juno_member_value.version+1, updated_at=excluded.updated_at,
                 record_json=excluded.record_json
            """).use { ps ->
                ps.setString(1, record.recordId)
                // community_id is the only data column besides the JSON, and it is replaced on
                // conflict.
                ps.setString(2, record.communityId)
                // A new record starts at version 1, and later upserts for the same recordId add
                // one.
                ps.setInt(3, 1)
                ps.setString(4, now.toString())
                ps.setString(5, now.toString())
                ps.setString(6, json.encodeToString(MemberValueRecord.serializer(), record))
                ps.executeUpdate()
            }
        }
        return now
    }

    /**
     * Returns member value records sorted by created_at, which is their first upsert's createdAt.
     */
    fun listMemberValueRecords(): List<MemberValueRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT record_json FROM juno_member_value ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(MemberValueRecord.serializer(), rs.getString("record_json"))) } }
        }
    }

    // always empty
    fun listMemberReferences(): List<MemberReference> = emptyList()

    // --- Sentiment ---
    fun insertSentiment(record: SentimentRecord): Instant {
        // The stored created_at is this first reading of the clock. The returned value comes from
        // a second reading taken after the write, so the two can differ.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("INSERT INTO juno_sentiment(sentiment_id, created_at, sentiment_json)\n               VALUES (?,?,?)").use { ps ->
                ps.setString(1, record.recordId)
                ps.setString(2, now.toString())
                ps.setString(3, json.encodeToString(SentimentRecord.serializer(), record))
                ps.executeUpdate()
            }
        }
        // This is a fresh clock reading, not the created_at value written to the row.
        return Clock.System.now()
    }

    /**
     * Returns sentiment records ordered by their insertion-time created_at.
     */
    fun listSentiments(): List<SentimentRecord> = db.withConnection { c ->
        c.prepareStatement("SELECT sentiment_json FROM juno_sentiment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(SentimentRecord.serializer(), rs.getString("sentiment_json"))) } }
        }
    }

    // --- Handoff ---
    fun insertHandoffJson(handoffId: String, targetExecutive: String, handoffType: String, traceId: String, payloadJson: String): Instant {
        // This instant becomes the stored created_at. The value returned at the end is read
        // separately after the insert.
        val now = Clock.System.now()
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_handoff(
                 handoff_id, target_executive, handoff_type, created_at, trace_id, handoff_json)
               VALUES (?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, handoffId)
                ps.setString(2, targetExecutive)
                ps.setString(3, handoffType)
                ps.setString(4, now.toString())
                ps.setString(5, traceId)
                // payloadJson is stored exactly as given. This method neither decodes nor checks
                // it, and nothing here reads it back.
                ps.setString(6, payloadJson)
                ps.executeUpdate()
            }
        }
        // This is a separate clock reading after the write, so it need not equal the stored
        // created_at.
        return Clock.System.now()
    }

    /**
     * COUNT(*) yields exactly one row. The else branch returning 0 only covers an empty result
     * set.
     */
    fun handoffCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM juno_handoff").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
    }

    // --- Evaluation ---
    fun insertEvaluation(evaluation: JunoRuntimeEvaluation): Instant {
        // The evaluation's createdAt is stored as created_at, but the method returns a new clock
        // reading taken after the write.
        val now = evaluation.createdAt
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_evaluation(
                 evaluation_id, classification, created_at, trace_id, evaluation_json)
               VALUES (?,?,?,?,?)""").use { ps ->
                ps.setString(1, evaluation.evaluationId)
                // The classification column receives finalClassification by name.
                ps.setString(2, evaluation.finalClassification.name)
                ps.setString(3, now.toString())
                ps.setString(4, "")
                ps.setString(5, json.encodeToString(JunoRuntimeEvaluation.serializer(), evaluation))
                ps.executeUpdate()
            }
        }
        return Clock.System.now()
    }

    /**
     * Counts the evaluation rows. No method here decodes evaluation_json back into objects.
     */
    fun evaluationCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM juno_evaluation").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
    }

    /**
     * Receipts have no JSON column. Only id, capability name, duplicate flag, timestamp and
     * traceId are kept, so a receipt cannot be rebuilt from this table, only counted.
     */
    fun insertReuseReceipt(receipt: JunoReuseReceipt): Instant {
        val now = receipt.timestamp
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO juno_reuse_receipt(
                 receipt_id, capability_name, duplicate_created, created_at, trace_id)
               VALUES (?,?,?,?,?)""").use { ps ->
                ps.setString(1, receipt.receiptId)
                ps.setString(2, receipt.capabilityName)
                // duplicateCreated is written as 1 or 0 with setInt.
                ps.setInt(3, if (receipt.duplicateCreated) 1 else 0)
                ps.setString(4, now.toString())
                ps.setString(5, receipt.traceId)
                ps.executeUpdate()
            }
        }
        // A clock reading taken after the insert, not the receipt's timestamp that was stored.
        return Clock.System.now()
    }

    /**
     * Counts every receipt row, whatever its duplicate_created value.
     */
    fun reuseReceiptCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM juno_reuse_receipt").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
    }

    /**
     * Counts only juno_objective. Rows in juno_real_objective are not included.
     */
    fun objectiveCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM juno_objective").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
    }

    /**
     * Counts every community row. A repeated upsert of one communityId still counts once, because
     * the conflict branch replaces that row in place.
     */
    fun communityCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM juno_community").use { ps -> ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 } }
    }

    /** Load all community-domain artefacts for restart recovery. */
    fun loadRestartState(): JunoRestartState = JunoRestartState(
        objectives = listObjectives(),
        realObjectives = listRealObjectives(),
        communities = listCommunities(),
        programmes = listProgrammes(),
        events = listEvents(),
        educationResources = listEducationResources(),
        memberReferences = listMemberReferences(),
        memberValueRecords = listMemberValueRecords(),
        metrics = listMetrics(),
        healthAssessments = listHealthAssessments(),
        feedbackSignals = listFeedbackSignals(),
        feedbackThemes = listFeedbackThemes(),
        routedSignals = listRoutedSignals(),
        contributions = listContributions(),
        championCandidates = listChampionCandidates(),
        ambassadorCandidates = listAmbassadorCandidates(),
        recognitions = listRecognitions(),
        advocacies = listAdvocacies(),
        incentives = listIncentives(),
        experiments = listExperiments(),
        moderationCases = listModerationCases(),
        incidents = listIncidents(),
        consentReferences = listConsentReferences(),
        communications = listCommunications(),
        sentimentRecords = listSentiments(),
        risks = listRisks(),
        decisions = listDecisions(),
        lessons = listLessons(),
        reuseMatrix = listReuseMatrix(),
    )
}
