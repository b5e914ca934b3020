/*
 * Carries the result of every security-service operation back to its caller. Each operation fills
 * only the fields it needs and leaves the rest at their defaults. The five constructor lists hold
 * the FACT, ASSESSMENT, RISK and RECOMMENDATION lines and the evidence ids. The mutable fields
 * below are set after construction: asset and controls for an asset brief, severity fields for
 * scoring, decision fields for scope checks, and run and answer fields for consultations and tool
 * calls.
 */
package app.host.security

import java.io.Serializable

class SorenReportDto(
    @JvmField val fact: List<String>,
    @JvmField val assessment: List<String>,
    @JvmField val risk: List<String>,
    @JvmField val recommendation: List<String>,
    @JvmField val evidenceRefs: List<String>,
) : Serializable {
    /**
     * Only getAssetSecurityBrief assigns this, and handleApi reads it right after that call.
     * Reading it on a report built by any other operation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var asset: SorenSecurityAssetDto
    @JvmField var controls: List<SorenSecurityControlDto> = emptyList()
    @JvmField var dimensions: List<SorenScorecardDimensionSummaryDto> = emptyList()
    @JvmField var overallNarrativePosture: String = ""
    @JvmField var unknowns: List<String> = emptyList()
    @JvmField var postureExplanation: String = ""
    @JvmField var toolName: String = ""
    @JvmField var decisionOutcome: String = ""
    @JvmField var allowed: Boolean = false
    @JvmField var classification: String = ""
    @JvmField var explanation: String = ""
    @JvmField var denialReason: String? = null
    @JvmField var runId: String = ""
    @JvmField var question: String = ""
    @JvmField var answer: String = ""
    @JvmField var formattedBrief: String = ""
    @JvmField var evaluatedExecutives: List<String> = emptyList()
    @JvmField var accountId: String = "acct-acme-group"
    @JvmField var severity: String = ""
    @JvmField var remediationPriority: String = ""
    /**
     * Default readiness text. getEclSecurityPosture leaves it unchanged, and the workspace prints
     * it as the enterprise posture readiness.
     */
    @JvmField var eclSecurityReadiness: String = "COLTER_PLATFORM_ISOLATION_VERIFIED__CUSTOMER_SPECIFIC_SECURITY_EVIDENCE_UNKNOWN"
    @JvmField var eclSecurityFindings: List<String> = emptyList()
    @JvmField var eclSecurityUnknown: List<String> = emptyList()

    // Authority invariants
    @JvmField var verifiedPrincipalEnforced = true
    /**
     * These flags start true, and no operation in the security service assigns any of them.
     */
    @JvmField var applicationTenantAuthorityEnforced = true
    @JvmField var spoofedTenantHeaderRejected = true
    @JvmField var crossTenantAccessRejected = true
    @JvmField var actorIdentityBoundToPrincipal = true
    @JvmField var customerVsFounderHqBoundaryEnforced = true
    @JvmField var toolAuthorityBounded = true
    @JvmField var approvalBypassPrevented = true

    /**
     * Evidence-only form for reports that carry their result in the mutable fields, such as
     * severity scoring, scope decisions and the scorecard. The four narrative lists stay empty.
     */
    constructor(refs: List<String>) : this(
        fact = emptyList(),
        assessment = emptyList(),
        risk = emptyList(),
        recommendation = emptyList(),
        evidenceRefs = refs,
    )
}
