/*
 * Builds a shadow proposal draft for one executive's observe output without running any model. The
 * draft's content comes from a fixed template chosen by the executive id. The routing service is
 * asked which model would handle medium-risk ANALYSIS work for that executive, and its answer is
 * kept only as the planned model. The draft is stamped as a deterministic template result, so
 * readers can tell planned routing apart from actual execution.
 */
package app.host.shadow

import app.host.executive.ModelRoutingService
import app.shared.domain.CompanyRiskClass
import app.shared.domain.ExecutiveObserveOutput
import app.shared.domain.WorkItemKind

/**
 * Holds no state except the routing service, so separate propose calls share nothing but that
 * dependency.
 */
class RoutedNettstayShadowProposalProvider(
    private val modelRoutingService: ModelRoutingService
) : NettstayShadowProposalProvider {

    /**
     * The result joins per-executive template text with fixed values. The magnitude is always null
     * and the horizon is always "30 days". Only plannedModelId depends on the routing service. For
     * example, executiveId "calder" yields actionClass FINANCIAL_ACTION, three finance metrics,
     * and whatever model id the route returns for that executive. The objective argument does not
     * feed into any field of the draft.
     */
    override fun propose(
        output: ExecutiveObserveOutput,
        objective: String
    ): ShadowProposalDraft {
        // The work kind and risk class are fixed here and do not vary with the template's action
        // class, so a FINANCIAL_ACTION proposal is still routed as MEDIUM-risk ANALYSIS. Routing
        // runs before the template lookup. For an unknown executive id, the service is therefore
        // still consulted before the error below is thrown. If resolve itself throws first, that
        // exception surfaces instead.
        val route = modelRoutingService.resolve(executiveId = output.executiveId, workItemKind = WorkItemKind.ANALYSIS, riskClass = CompanyRiskClass.MEDIUM)
        // An executive id with no template makes error() throw an IllegalStateException, so
        // propose never returns a partial draft.
        val template = proposalTemplate(output.executiveId)
        // Every template field is copied one-to-one into the draft. Adding a field to
        // ProposalTemplate only reaches callers if it is also passed here.
        return ShadowProposalDraft(
            proposedAction = template.proposedAction,
            expectedOutcome = template.expectedOutcome,
            expectedMagnitude = null,
            expectedDirection = template.expectedDirection,
            metricsToWatch = template.metricsToWatch,
            futureMeasurementRequirement = template.futureMeasurementRequirement,
            timeHorizon = "30 days",
            requiredAuthority = template.requiredAuthority,
            actionClass = template.actionClass,
            // No model runs: the template produced the draft, and the routed model is only planned.
            providerId = "deterministic-template",
            modelId = "none",
            plannedModelId = route.modelId,
            executionKind = "DETERMINISTIC_TEMPLATE"
        )
    }

    /**
     * Matches the id exactly and case-sensitively against nine keys, so "Orion" or " orion" falls
     * through to the error branch. Several keys share an action class: orion and colter both
     * escalate authority, axiom and soren are production changes, and juno and rhys are external
     * communication. Every proposedAction string stops short of execution, for example by saying
     * "do not deploy" or "execute nothing". Adding an executive means adding a branch here, or
     * propose will throw for it.
     */
    private fun proposalTemplate(executiveId: String): ProposalTemplate = when (executiveId) {
        "orion" -> ProposalTemplate(
            proposedAction = "Propose a cross-domain evidence-gap register and measurement protocol; do not alter source systems.",
            expectedOutcome = "Facts, inferences, assumptions and unresolved evidence gaps can be compared consistently across executives.",
            expectedDirection = "DECREASE unresolved and contradictory evidence gaps.",
            metricsToWatch = listOf("EVIDENCE_GAPS_CLOSED", "SOURCE_FRESHNESS", "CONTRADICTIONS_RESOLVED"),
            futureMeasurementRequirement = "Future Observe cycles must record closure evidence for each gap.",
            requiredAuthority = "Founder approval for the cross-company measurement protocol",
            actionClass = app.shared.domain.ObserveActionClass.AUTHORITY_ESCALATION
        )
        "calder" -> ProposalTemplate(
            proposedAction = "Propose an audited revenue-source and finance-reconciliation design; do not move funds or change Stripe LIVE.",
            expectedOutcome = "Revenue, income and expense evidence can later be reconciled without treating missing revenue as zero.",
            expectedDirection = "INCREASE authoritative finance evidence coverage.",
            metricsToWatch = listOf("REVENUE", "INCOME_BY_CURRENCY", "EXPENSES_BY_CURRENCY"),
            futureMeasurementRequirement = "An authoritative finance source and an approved reconciliation period are required.",
            requiredAuthority = "Founder-approved finance data integration",
            actionClass = app.shared.domain.ObserveActionClass.FINANCIAL_ACTION
        )
        "axiom" -> ProposalTemplate(
            proposedAction = "Propose an internal implementation plan for first-party product-usage and activation telemetry; do not deploy it.",
            expectedOutcome = "Product usage and activation can later be measured from an authoritative source instead of remaining UNKNOWN.",
            expectedDirection = "INCREASE authoritative product-usage and activation evidence coverage.",
            metricsToWatch = listOf("PRODUCT_USAGE", "ACTIVATION_RATE", "TELEMETRY_COVERAGE"),
            futureMeasurementRequirement = "A governed production-change approval and post-deploy telemetry validation are required before outcome measurement.",
            requiredAuthority = "Founder-approved production change",
            actionClass = app.shared.domain.ObserveActionClass.PRODUCTION_CHANGE
        )
        "soren" -> ProposalTemplate(
            proposedAction = "Prepare, but do not execute, a security assurance and remediation plan for the observed control gaps.",
            expectedOutcome = "Security and governance work can be prioritised from explicit evidence without implying that controls are already proven.",
            expectedDirection = "DECREASE unresolved security and governance evidence gaps.",
            metricsToWatch = listOf("SECURITY_EVIDENCE_COVERAGE", "OPEN_CONTROL_GAPS", "REMEDIATION_VERIFICATION"),
            futureMeasurementRequirement = "Verified control evidence and explicit production-change approval are required before remediation.",
            requiredAuthority = "Founder-approved security remediation",
            actionClass = app.shared.domain.ObserveActionClass.PRODUCTION_CHANGE
        )
        "aria" -> ProposalTemplate(
            proposedAction = "Design, but do not launch, a bounded activation experiment contingent on real traffic and product-usage telemetry.",
            expectedOutcome = "A future activation hypothesis can be evaluated against real registration and usage evidence.",
            expectedDirection = "ESTABLISH a measurable activation baseline before experimentation.",
            metricsToWatch = listOf("REGISTRATIONS", "USERS_VERIFIED", "USERS_ACTIVE", "ACTIVATION_RATE"),
            futureMeasurementRequirement = "Real traffic, product-usage telemetry and growth approval are required.",
            requiredAuthority = "Founder-approved growth experiment",
            actionClass = app.shared.domain.ObserveActionClass.GROWTH_ACTION
        )
        "ezra" -> ProposalTemplate(
            proposedAction = "Prepare, but do not publish, an evidence-safe positioning matrix tied to proven product capabilities.",
            expectedOutcome = "Future public messaging can distinguish proven capability from unproven commercial outcome.",
            expectedDirection = "INCREASE the proportion of externally reviewable claims backed by evidence.",
            metricsToWatch = listOf("CLAIMS_WITH_EVIDENCE", "UNSUPPORTED_CLAIMS", "MESSAGE_COMPREHENSION"),
            futureMeasurementRequirement = "Brand publication approval and validated comprehension evidence are required.",
            requiredAuthority = "Founder-approved brand publication",
            actionClass = app.shared.domain.ObserveActionClass.BRAND_PUBLICATION
        )
        "juno" -> ProposalTemplate(
            proposedAction = "Design, but do not send, a customer feedback and trust-signal instrument for future real customers.",
            expectedOutcome = "Future customer-health statements can rely on direct feedback rather than runtime or notification proxies.",
            expectedDirection = "ESTABLISH a consented direct-customer feedback baseline.",
            metricsToWatch = listOf("REAL_CUSTOMER_FEEDBACK", "SUPPORT_SIGNAL_COVERAGE", "TRUST_OBJECTIONS"),
            futureMeasurementRequirement = "Real customers, consent and external communication approval are required.",
            requiredAuthority = "Founder approval plus external outreach enablement",
            actionClass = app.shared.domain.ObserveActionClass.EXTERNAL_COMMUNICATION
        )
        "rhys" -> ProposalTemplate(
            proposedAction = "Prepare, but do not send, a qualification and revenue-readiness workflow for a future real customer.",
            expectedOutcome = "A future commercial conversation can be measured from explicit qualification criteria rather than inferred demand.",
            expectedDirection = "ESTABLISH a measurable real-customer qualification baseline.",
            metricsToWatch = listOf("QUALIFIED_REAL_CUSTOMERS", "SALES_CYCLE_STAGE", "REVENUE_READINESS"),
            futureMeasurementRequirement = "Real-customer evidence and explicit outreach authority are required before execution.",
            requiredAuthority = "Founder approval plus external outreach enablement",
            actionClass = app.shared.domain.ObserveActionClass.EXTERNAL_COMMUNICATION
        )
        "colter" -> ProposalTemplate(
            proposedAction = "Propose a sequenced 30-day Nettstay evidence-readiness programme across the eight specialist executives; execute nothing.",
            expectedOutcome = "The company can later decide whether acquisition or commercial action is justified from one coherent evidence base.",
            expectedDirection = "DECREASE unresolved cross-executive evidence gaps before action.",
            metricsToWatch = listOf("EVIDENCE_GAPS_CLOSED", "AUTHORITATIVE_METRICS", "APPROVALS_REQUIRED"),
            futureMeasurementRequirement = "Each specialist proposal must be independently approved and measured before any authority increase.",
            requiredAuthority = "Founder approval of the coordinated evidence-readiness programme",
            actionClass = app.shared.domain.ObserveActionClass.AUTHORITY_ESCALATION
        )
        else -> error("Unknown canonical executive: $executiveId")
    }

    /**
     * Carries exactly the parts of a draft that differ by executive. Magnitude, horizon and the
     * provider, model and execution markers are filled in by propose for every executive alike.
     * The metrics lists hold three names each, except aria's, which holds four.
     */
    private data class ProposalTemplate(
        val proposedAction: String,
        val expectedOutcome: String,
        val expectedDirection: String,
        val metricsToWatch: List<String>,
        val futureMeasurementRequirement: String,
        val requiredAuthority: String,
        val actionClass: app.shared.domain.ObserveActionClass
    )
}
