package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A real external organisation in the acquisition pipeline, built only from lawful public sources. */
@Serializable
data class Prospect(
    val prospectId: String,
    val companyName: String,
    val domain: String,
    val country: String,
    val industry: String,
    val sizeEstimate: String? = null,
    val publicSignal: String? = null,
    val financePainHypothesis: String? = null,
    val calderValueHypothesis: String? = null,
    val decisionMakerRole: String? = null,
    val decisionMakerPublicContactSource: String? = null,
    val icpScore: Int = 0,
    val confidence: Int = 0,
    val independence: IndependenceClassification,
    val factClassification: FactClassification,
    val sourceReferences: List<String>,
    val sourceDate: String,
    val factFreshness: FactFreshness,
    val outreachEligibility: OutreachEligibility,
    val outreachStatus: OutreachStatus,
    val stage: PipelineStage,
    val qualificationStatus: QualificationStatus,
    val expressConsentAcquisitionPath: ExpressConsentAcquisitionPath? = null,
    val consentEvidenceStrength: ConsentEvidenceStrength? = null,
    val lawfulContactability: LawfulContactability? = null,
    val lastOutreachAt: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
)
