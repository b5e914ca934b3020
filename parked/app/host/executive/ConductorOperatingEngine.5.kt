package app.host.executive

class ConductorOperatingEngine(
    private val additionalGithubActionsUsdMax: Double,
    private val activePaidGpuMax: Int,
    private val canonicalExecutives: Set<String>
) {
    fun validateCrossAgentHandoff(
        tenantId: String,
        sourceExecutive: String,
        targetExecutive: String,
        riskTier: ConductorRiskTier,
        workflowKey: String
    ): OperatingLevelAuthorityDecision {
        // Only the lowercased names are looked up, so canonicalExecutives must hold lowercase keys
        // or every handoff fails this check with IllegalArgumentException.
        require(sourceExecutive.lowercase() in canonicalExecutives && targetExecutive.lowercase() in canonicalExecutives) {
            "Cross-agent handoff requires registered canonical executives"
        }
        // A handoff to calder is allowed only at LOW risk; any higher tier is refused here before
        // evaluateActionAuthority is reached, and the decision always reports the lowercase key
        // "calder".
        if (targetExecutive.equals("calder", ignoreCase = true) && riskTier != ConductorRiskTier.LOW) {
            return OperatingLevelAuthorityDecision(
                executiveKey = "calder",
                level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                constrained = true,
                reasonCode = "CALDER_HANDOFF_CONSTRAINED",
                message = "Cross-agent handoff to @CALDER cannot delegate non-advisory financial execution."
            )
        }
        // The target, not the source, is the executive whose authority is checked, passed with its
        // original casing.
        return evaluateActionAuthority(tenantId, targetExecutive, riskTier, workflowKey, false)
    }

    fun classifyWork(request: ConductorIntakeRequest): ConductorClassification {
        // Keyword heuristics over the lowercased title and description.
        val text = "${request.title}\n${request.description}".lowercase()
        // An insertion-ordered set keeps explicit triggers first and drops duplicates, so the
        // founder summary lists each trigger once, in the order found.
        val triggers = linkedSetOf<ConductorExceptionTrigger>()
        triggers += request.explicitTriggers
        // Either cap is strict: spend equal to additionalGithubActionsUsdMax or a GPU count equal
        // to activePaidGpuMax does not trigger, only a value above it.
        if (request.estimatedAdditionalGithubActionsUsd > additionalGithubActionsUsdMax ||
            request.requestedPaidGpuCount > activePaidGpuMax ||
            Regex("\\b(upgrade plan|paid gpu|extra cloud spend|exceed baseline budget|purchase subscription)\\b").containsMatchIn(text)
        ) triggers += ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE
        // Each pattern sits between \b anchors, so the phrases must appear as whole words; text
        // was lowercased, so case does not matter.
        if (Regex("\\b(charge customer|customer refund|issue refund|credit note|revolut payout|stripe charge)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND
        if (Regex("\\b(terms of service|privacy policy|legal text|dpa clause|master services agreement)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.LEGAL_TEXT_CHANGE
        if (Regex("\\b(drop table|delete production|purge tenant|destructive delete|wipe database|destroy volume)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.DESTRUCTIVE_DELETION
        if (Regex("\\b(sign contract|binding commitment|external sla commitment|vendor contract)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT
        if (Regex("\\b(public security disclosure|publish cve|public breach notice|external security advisory)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE

        // A non-blank hint wins; a hint of only whitespace falls through to the keyword match.
        // Branch order matters: text mentioning both "nettstay" and "website" becomes NETTSTAY.
        val product = request.productHint?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            text.contains("nettstay") -> "NETTSTAY"
            text.contains("soren") || text.contains("ciso") || text.contains("soc 2") -> "SOREN CISO"
            // "approval" alone routes to Founder HQ, so any text containing that word lands here
            // unless an earlier branch matched.
            text.contains("founder hq") || text.contains("hq.portal") || text.contains("approval") -> "COLTER Founder HQ"
            text.contains("website") || text.contains("colterhq.com") -> "COLTER Website"
            text.contains("orion") || text.contains("axiom") || text.contains("executive") -> "COLTER Executives"
            else -> "COLTER Platform"
        }
        val repository = request.repositoryHint?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            text.contains("hq.portal") || text.contains("founder hq") -> "ColterHQ/colter.hq.portal"
            // Kotlin's && binds tighter than ||, so this matches "agent.orion" alone, or "orion"
            // only when "duplicat" also appears.
            text.contains("agent.orion") || text.contains("orion") && text.contains("duplicat") -> "ColterHQ/colter.agent.orion"
            text.contains("agent.axiom") -> "ColterHQ/colter.agent.axiom"
            text.contains("website") -> "ColterHQ/colter.website"
            text.contains("nettstay") -> "ColterHQ/colter.nettstay"
            else -> "ColterHQ/colter.agents.runtime"
        }
        // First match wins: a refund trigger or "finance" goes to calder even when the text also
        // mentions security; with no keyword the work goes to axiom.
        val assignedExecutive = when {
            triggers.contains(ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND) || text.contains("finance") -> "calder"
            // "security" is a plain substring, so a word such as "insecurity" also matches.
            request.source == ConductorIntakeSource.SECURITY_FINDING || text.contains("soren") || text.contains("security") -> "soren"
            text.contains("website") || text.contains("brand") || text.contains("ezra") -> "ezra"
            request.source == ConductorIntakeSource.CUSTOMER_FEEDBACK || text.contains("customer feedback") || text.contains("juno") -> "juno"
            text.contains("commercial") || text.contains("sales") || text.contains("rhys") -> "rhys"
            text.contains("delivery") || text.contains("aria") -> "aria"
            text.contains("market") || text.contains("competitor") || text.contains("orion") -> "orion"
            else -> "axiom"
        }
        val boundary = when {
            // Any trigger, explicit or detected, takes the work out of autonomous handling.
            triggers.isNotEmpty() -> ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL
            else -> ConductorAutonomyBoundary.AUTONOMOUS
        }
        val riskTier = when {
            triggers.contains(ConductorExceptionTrigger.DESTRUCTIVE_DELETION) || triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> ConductorRiskTier.CRITICAL
            triggers.isNotEmpty() || request.source == ConductorIntakeSource.SECURITY_FINDING -> ConductorRiskTier.HIGH
            // Both this branch and the else yield LOW, so "[p1]" and BUG_REPORT do not raise the
            // tier; risk is only raised by the two branches above.
            text.contains("[p1]") || request.source == ConductorIntakeSource.BUG_REPORT -> ConductorRiskTier.LOW
            else -> ConductorRiskTier.LOW
        }
        val impact = when {
            triggers.isNotEmpty() || text.contains("[p0]") -> ConductorImpactBand.COMPANY_CRITICAL
            text.contains("[p1]") || request.source == ConductorIntakeSource.SECURITY_FINDING -> ConductorImpactBand.HIGH
            text.contains("[p2]") -> ConductorImpactBand.MODERATE
            else -> ConductorImpactBand.LOW
        }
        // Effort is measured from the combined text length, including the joining newline; for
        // example 501 characters gives M and 1,201 gives L.
        val effort = when {
            text.length > 1_200 -> ConductorEffortBand.L
            text.length > 500 -> ConductorEffortBand.M
            text.length > 200 -> ConductorEffortBand.S
            else -> ConductorEffortBand.XS
        }
        val security = when {
            triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> ConductorSecuritySensitivity.PUBLIC_DISCLOSURE_SENSITIVE
            request.source == ConductorIntakeSource.SECURITY_FINDING || text.contains("security") || text.contains("audit") -> ConductorSecuritySensitivity.ELEVATED_SECURITY
            else -> ConductorSecuritySensitivity.INTERNAL_STANDARD
        }
        val workflowKey = when {
            // "doc" is a substring test, so words such as "docker" also select the docs workflow.
            text.contains("doc") || text.contains("readme") -> "engineering.docs"
            text.contains("test") || request.source == ConductorIntakeSource.QUALITY_GATE -> "engineering.tests"
            // "ui" is a substring test and matches inside words such as "build" or "guide".
            text.contains("ui") || text.contains("css") || text.contains("portal") -> "engineering.ui_polish"
            else -> "engineering.low_risk_delivery"
        }
        // The highest raw score is 95 + 5 = 100 and the lowest is 40, so the coerceIn(1, 100)
        // below never changes the value.
        val score = (when (impact) {
            ConductorImpactBand.COMPANY_CRITICAL -> 95
            ConductorImpactBand.HIGH -> 80
            ConductorImpactBand.MODERATE -> 60
            ConductorImpactBand.LOW -> 40
        }) + when {
            request.source == ConductorIntakeSource.FOUNDER_HQ_INSTRUCTION -> 5
            else -> 0
        }
        val summary = if (boundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            "${request.title.trim()} requires Founder sign-off before execution because it crosses COLTER's autonomy boundary (${triggers.joinToString(", ") { it.name.lowercase().replace('_', ' ') }})."
        } else {
            "${request.title.trim()} is classified for autonomous engineering delivery by @${assignedExecutive.uppercase()} in $repository."
        }
        // Only the first trigger in this list is described, even when several fired.
        val business = when {
            triggers.contains(ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND) -> "Directly moves customer funds or modifies a billed commercial transaction."
            triggers.contains(ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE) -> "Increases infrastructure or CI spend above the approved zero-extra-cost baseline."
            triggers.contains(ConductorExceptionTrigger.LEGAL_TEXT_CHANGE) -> "Changes external legal terms, privacy commitments, or regulatory posture."
            triggers.contains(ConductorExceptionTrigger.DESTRUCTIVE_DELETION) -> "Permanently deletes state or records that cannot be rolled back automatically."
            triggers.contains(ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT) -> "Binds COLTER to an external commercial or service-level obligation."
            triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> "Publishes security posture or vulnerability details outside COLTER."
            else -> "Improves $product reliability and governance inside $repository with zero unapproved spend or external customer mutation."
        }
        return ConductorClassification(
            product = product,
            repository = repository,
            riskTier = riskTier,
            impactBand = impact,
            effortBand = effort,
            securitySensitivity = security,
            autonomyBoundary = boundary,
            exceptionTriggers = triggers.toList(),
            priorityScore = score.coerceIn(1, 100),
            executive = assignedExecutive,
            workflowKey = workflowKey,
            founderSummary = summary,
            businessImpact = business
        )
    }

    /**
     * This throws instead of returning false so that no caller can close an item without proof;
     * the message lists every missing piece so one rejection shows all the gaps.
     */
    private fun verifyHonestCompletionGate(item: ConductorWorkItem) {
        if (!hasVerifiedDeliveryEvidence(item)) {
            val missing = buildList {
                if (item.stageEvidence.mergeCommitSha.isNullOrBlank()) add("merged commit SHA")
                if (item.stageEvidence.testSummary.isNullOrBlank()) add("executed test summary")
                if (item.stageEvidence.reviewSummary.isNullOrBlank()) add("code review summary")
                // The receipt is only required when deploymentApplicable is true, matching
                // deploymentSatisfied in hasVerifiedDeliveryEvidence.
                if (item.stageEvidence.deploymentApplicable && item.stageEvidence.deploymentReceipt.isNullOrBlank()) add("deployment verification receipt")
                if (item.stageEvidence.verificationSummary.isNullOrBlank()) add("post-merge verification summary")
                if (item.stageEvidence.evidenceRefs.isEmpty()) add("retained evidence references")
            }
            throw ConductorFakeDoneRejectedException(
                "Refusing to close ${item.itemId} (${item.externalRef}) without complete delivery proof; missing: ${missing.joinToString(", ")}."
            )
        }
    }

    /**
     * These checks must stay in step with the missing list in verifyHonestCompletionGate, or an
     * item could be rejected with an empty missing list. Blank strings count as absent, the same
     * as null.
     */
    private fun hasVerifiedDeliveryEvidence(item: ConductorWorkItem): Boolean {
        val evidence = item.stageEvidence
        val deploymentSatisfied = !evidence.deploymentApplicable || !evidence.deploymentReceipt.isNullOrBlank()
        return !evidence.mergeCommitSha.isNullOrBlank() &&
            !evidence.testSummary.isNullOrBlank() &&
            !evidence.reviewSummary.isNullOrBlank() &&
            deploymentSatisfied &&
            !evidence.verificationSummary.isNullOrBlank() &&
            evidence.evidenceRefs.isNotEmpty()
    }
}
