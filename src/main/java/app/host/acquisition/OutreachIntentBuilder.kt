/*
 * Validates a set of outreach inputs, grades their risk and stores them as a planned outreach
 * intent record. Callers first construct Inputs, whose init block throws IllegalArgumentException
 * on bad data, so no record is built from invalid inputs. buildAndPersist then reads the clock,
 * takes a new id from the repository, hashes the plain-text body and runs classifyRisk. It passes
 * these values and the inputs to the record constructor, upserts the record and returns it.
 * classifyRisk combines three separate graders with a prohibited check into one overall class.
 */
package app.host.acquisition

import app.host.persistence.OutreachIntentRepository
import app.shared.domain.MissionCellObjective
import app.shared.domain.OutreachIntentRecord
import app.shared.domain.OutreachIntentStatus
import app.shared.domain.OutreachRiskClass
import app.shared.domain.Prospect
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * OutreachIntentBuilder — builds and persists Outreach Intent records.
 *
 * Inputs are validated on construction (verified facts, public evidence, contact and legal basis,
 * message relevance, follow-up bounds, standard hyphens only in subject and plain text).
 * Risk is classified before the record is stored.
 */
class OutreachIntentBuilder(
    private val intentRepo: OutreachIntentRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // Because the checks run in init, every Inputs instance that reaches buildAndPersist has
    // already passed them, and a copy() with bad values throws as well.
    data class Inputs(
        val prospect: Prospect,
        val objective: MissionCellObjective,
        val verifiedFacts: List<String>,           // must not be empty
        val inferences: List<String>,
        val unknowns: List<String>,
        val publicEvidence: List<String>,
        val contactChannel: String,
        val recipientOrFunction: String,
        val contactSource: String,
        val legalJurisdiction: String,
        val consentBasis: String,                  // must not be blank
        val legalReasoning: String,
        val dncResult: String,
        val noSolicitResult: String,
        val messageRelevance: String,
        val whyColterBelievesContactIsAppropriate: String,
        val executiveLead: String,
        val executiveSupport: List<String>,
        val exactSubject: String,
        val exactPlainTextBody: String,
        val exactHtmlBody: String,
        val cta: String,
        val expectedRecipientValue: String,
        val expectedInformationGain: String,
        val expectedOutcome: String,
        val successCriteria: String,
        val failureCriteria: String,
        val killCriteria: String,
        val maxFollowUps: Int = 1,
        val followUpTiming: String = "single gentle follow-up after 7 days; then cease",
        val modelUsed: String,
        val estimatedModelCost: String,
        val estimatedChannelCost: String,
        val actionGatePreview: String,
        val wouldSendIfEnabled: Boolean,
        val whyOrWhyNot: String,
    ) {
        // The require calls run in order and the first failure throws, so only its message is
        // reported, even when several rules are broken.
        init {
            require(verifiedFacts.isNotEmpty()) { "an outreach intent requires verified public facts - no fabrication" }
            require(publicEvidence.isNotEmpty()) { "an outreach intent requires public source evidence" }
            // Only the U+2014 character is rejected; other dash characters pass, and exactHtmlBody
            // is not checked at all.
            require(!exactSubject.contains('\u2014')) { "subject must use standard hyphens, not em-dashes" }
            require(!exactPlainTextBody.contains('\u2014')) { "plain text must use standard hyphens, not em-dashes" }
            // isNotBlank rejects empty and whitespace-only strings alike.
            require(contactChannel.isNotBlank() && recipientOrFunction.isNotBlank()) { "contact channel and recipient/function required" }
            require(legalJurisdiction.isNotBlank() && consentBasis.isNotBlank()) { "jurisdiction and consent basis required" }
            require(messageRelevance.isNotBlank()) { "message relevance justification required" }
            // The range is inclusive, so 0 (no follow-ups) and 10 both pass; the default of 1 is
            // valid.
            require(maxFollowUps in 0..10) { "maxFollowUps must be 0-10" }
        }
    }

    /**
     * Build an Outreach Intent record from inputs and persist it.
     * @return the persisted record
     */
    fun buildAndPersist(inputs: Inputs): OutreachIntentRecord {
        // One timestamp feeds both trailing Instant arguments, so the two start out equal.
        val now = clock()
        val outreachId = intentRepo.newId()
        // The hash covers only the plain-text body, so edits to the subject or HTML body leave it
        // unchanged.
        val hash = contentHash(inputs.exactPlainTextBody)
        val riskClass = classifyRisk(inputs)
        // Arguments are positional, so their order must match the OutreachIntentRecord constructor
        // exactly. The value hypothesis falls back from calderValueHypothesis to
        // financePainHypothesis and then to "unspecified".
        val record = OutreachIntentRecord(
            outreachId,
            inputs.objective.missionCellId,
            inputs.prospect.companyName,
            "INDEPENDENT_EXTERNAL",
            inputs.objective.whyThisOutreachAdvancesTheObjective,
            inputs.prospect.calderValueHypothesis ?: inputs.prospect.financePainHypothesis ?: "unspecified",
            inputs.verifiedFacts,
            inputs.inferences,
            inputs.unknowns,
            inputs.publicEvidence,
            inputs.contactChannel,
            inputs.recipientOrFunction,
            inputs.contactSource,
            inputs.legalJurisdiction,
            inputs.consentBasis,
            inputs.legalReasoning,
            inputs.dncResult,
            inputs.noSolicitResult,
            inputs.messageRelevance,
            inputs.whyColterBelievesContactIsAppropriate,
            inputs.executiveLead,
            inputs.executiveSupport,
            inputs.exactSubject,
            inputs.exactPlainTextBody,
            inputs.exactHtmlBody,
            hash,
            inputs.cta,
            inputs.expectedRecipientValue,
            inputs.expectedInformationGain,
            inputs.expectedOutcome,
            inputs.successCriteria,
            inputs.failureCriteria,
            inputs.killCriteria,
            ShadowAcquisitionService.standardFollowUpPlan(inputs.maxFollowUps),
            inputs.maxFollowUps,
            inputs.followUpTiming,
            inputs.modelUsed,
            inputs.estimatedModelCost,
            inputs.estimatedChannelCost,
            riskClass.reputational.name,
            riskClass.legal.name,
            riskClass.security,
            riskClass.brand.name,
            riskClass.overall,
            inputs.actionGatePreview,
            inputs.wouldSendIfEnabled,
            inputs.whyOrWhyNot,
            OutreachIntentStatus.PLANNED,
            null,
            now,
            now,
            UUID.randomUUID().toString(),
        )
        // The record is stored before it is returned, so a repository failure propagates and the
        // caller gets no record.
        intentRepo.upsert(record)
        return record
    }

    private fun contentHash(plainText: String): String =
        ShadowAcquisitionService.contentHash(plainText)

    // Legal, reputational and brand are stored on the record by enum name, while security is
    // already a String.
    private data class RiskClassification(
        val legal: OutreachRiskClass,
        val reputational: OutreachRiskClass,
        val security: String,
        val brand: OutreachRiskClass,
        val overall: OutreachRiskClass,
    )

    private fun classifyRisk(inputs: Inputs): RiskClassification {
        // Missing consent, harvested or purchased contacts, or a non-clear DNC result make the intent prohibited
        val prohibited = inputs.consentBasis.isBlank() ||
            inputs.contactSource.contains("harvested", true) ||
            inputs.contactSource.contains("purchased", true) ||
            !inputs.dncResult.equals("CLEAR", true)
        // Legal risk depends only on the no-solicit result and the length of the legal reasoning.
        // The grader checks the no-solicit text first, so "policy prohibits solicitation" gives
        // HIGH even with long reasoning.
        val legal = gradeRisk(inputs.legalReasoning.length, inputs.noSolicitResult)
        val reputational = gradeReputationalRisk(inputs)
        // Security is fixed at "LOW" for every input and does not enter the overall class.
        val security = "LOW"
        val brand = gradeBrandRisk(inputs)
        // The branches are checked top-down, so a prohibited intent is PROHIBITED whatever its
        // grades are. Otherwise the worst of the three grades wins. For example, legal LOW,
        // reputational MEDIUM and brand LOW give MEDIUM. A dncResult of "clear" counts as clear
        // because the match ignores case, but "CLEAR " with a trailing space does not.
        val overall = when {
            prohibited -> OutreachRiskClass.PROHIBITED
            listOf(legal, reputational, brand).any { it == OutreachRiskClass.HIGH } -> OutreachRiskClass.HIGH
            listOf(legal, reputational, brand).any { it == OutreachRiskClass.MEDIUM } -> OutreachRiskClass.MEDIUM
            else -> OutreachRiskClass.LOW
        }
        return RiskClassification(legal, reputational, security, brand, overall)
    }

    private fun gradeRisk(reasoningLength: Int, noSolicit: String): OutreachRiskClass = when {
        noSolicit.contains("prohibits", true) -> OutreachRiskClass.HIGH
        // For example, reasoning of 59 characters gives MEDIUM, and reasoning of 60 characters
        // gives LOW.
        reasoningLength < 60 -> OutreachRiskClass.MEDIUM
        else -> OutreachRiskClass.LOW
    }
    private fun gradeReputationalRisk(inputs: Inputs): OutreachRiskClass = when {
        // Both conditions must hold for LOW. A relevance text of exactly 120 characters still
        // gives MEDIUM, and this grader never returns HIGH.
        inputs.wouldSendIfEnabled && inputs.messageRelevance.length > 120 -> OutreachRiskClass.LOW
        else -> OutreachRiskClass.MEDIUM
    }
    private fun gradeBrandRisk(inputs: Inputs): OutreachRiskClass = when {
        // The match is a case-insensitive substring check, so "Guaranteed" or "BEST IN class"
        // anywhere in the plain-text body gives HIGH.
        inputs.exactPlainTextBody.contains("guarantee", true) ||
        inputs.exactPlainTextBody.contains("best in", true) -> OutreachRiskClass.HIGH
        else -> OutreachRiskClass.LOW
    }
}
