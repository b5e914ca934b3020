/*
 * In-memory bundle of all 29 JUNO record families read back after a restart, running from
 * objectives and communities through moderation, consent and risk to decisions, lessons and the
 * reuse matrix. Unlike its neighbours it has no @Serializable annotation, so kotlinx.serialization
 * cannot encode it without a serializer supplied elsewhere. Every list is required.
 */
package app.shared.domain

/** Everything JUNO rebuilds from its repository after a restart. */
data class JunoRestartState(
    val objectives: List<CommunityObjective>,
    val realObjectives: List<CommunityRealObjective>,
    val communities: List<Community>,
    val programmes: List<ProgrammeProposal>,
    val events: List<EventProposal>,
    val educationResources: List<EducationResource>,
    val memberReferences: List<MemberReference>,
    val memberValueRecords: List<MemberValueRecord>,
    val metrics: List<CommunityMetric>,
    val healthAssessments: List<CommunityHealthAssessment>,
    val feedbackSignals: List<FeedbackSignal>,
    val feedbackThemes: List<FeedbackTheme>,
    val routedSignals: List<RoutedSignal>,
    val contributions: List<ContributionRecord>,
    val championCandidates: List<ChampionCandidate>,
    val ambassadorCandidates: List<AmbassadorCandidate>,
    val recognitions: List<RecognitionProposal>,
    val advocacies: List<AdvocacyProposal>,
    val incentives: List<IncentiveProposal>,
    val experiments: List<CommunityExperiment>,
    val moderationCases: List<ModerationCase>,
    val incidents: List<TrustSafetyIncident>,
    val consentReferences: List<ConsentReference>,
    val communications: List<CommunicationProposal>,
    val sentimentRecords: List<SentimentRecord>,
    val risks: List<CommunityRisk>,
    val decisions: List<CommunityDecision>,
    val lessons: List<CommunityLesson>,
    val reuseMatrix: List<ReuseMatrixEntry>,
) {
    /**
     * These aliases give the proposal lists explicit names; each getter returns the same list as
     * its field, so the two names never diverge.
     */
    val eventProposals: List<EventProposal> get() = events
    val incentiveProposals: List<IncentiveProposal> get() = incentives
    val advocacyProposals: List<AdvocacyProposal> get() = advocacies
    val communicationProposals: List<CommunicationProposal> get() = communications
}
