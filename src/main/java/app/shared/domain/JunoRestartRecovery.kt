/*
 * Serializable report of a JUNO restart: whether durable state survived and, for each restored
 * record family, how many items came back.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every count must be supplied when constructing or decoding.
 * memberReferences, memberValueRecords, sentimentRecords and reuseMatrix in JunoRestartState have
 * no count here.
 */
@Serializable
data class JunoRestartRecovery(
    val durableStatePreserved: Boolean,
    val objectivesRestored: Int,
    val realObjectivesRestored: Int,
    val communitiesRestored: Int,
    val metricsRestored: Int,
    val healthAssessmentsRestored: Int,
    val feedbackSignalsRestored: Int,
    val feedbackThemesRestored: Int,
    val routedSignalsRestored: Int,
    val programmesRestored: Int,
    val eventsRestored: Int,
    val educationResourcesRestored: Int,
    val contributionsRestored: Int,
    val championCandidatesRestored: Int,
    val ambassadorCandidatesRestored: Int,
    val recognitionsRestored: Int,
    val advocaciesRestored: Int,
    val incentivesRestored: Int,
    val experimentsRestored: Int,
    val moderationCasesRestored: Int,
    val incidentsRestored: Int,
    val consentReferencesRestored: Int,
    val communicationsRestored: Int,
    val risksRestored: Int,
    val decisionsRestored: Int,
    val lessonsRestored: Int,
)
