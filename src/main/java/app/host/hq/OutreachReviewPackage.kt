/*
 * Flattens an OutreachIntentRecord into fifteen display fields and renders them as a labeled
 * plain-text block for human review. The companion from() builds each field from record
 * properties, mostly as key=value pairs joined with "; ". render() prints thirteen of those fields
 * in a fixed order. channel and wouldSendIfEnabled stay as structured values and are not printed.
 * render splits whatWeWillSay at its first newline, which from() places between subject and body.
 */
package app.host.hq

import app.shared.domain.OutreachIntentRecord

/**
 * Human review package carried by HQ.
 *
 * Covers who, why, legal basis, exact subject/body, CTA, value, success/kill/failure
 * criteria, cost, risk, accountability, and action-gate preview.
 */
data class OutreachReviewPackage(
    val who: String,
    val why: String,
    val whatWeKnow: List<String>,
    val whatWeAssume: List<String>,
    val whyLawful: String,
    val whatWeWillSay: String,
    val whatWeWant: String,
    val whatWeWillDoNext: String,
    val whatWillStopUs: String,
    val cost: String,
    val risk: String,
    val accountable: String,
    val actionGate: String,
    val channel: String,
    val wouldSendIfEnabled: Boolean,
) {
    fun render(): String = buildString {
        appendLine("OUTREACH_REVIEW_PACKAGE")
        appendLine("WHO: $who")
        appendLine("WHY: $why")
        appendLine("WHAT_WE_KNOW:")
        whatWeKnow.forEach { appendLine("  - $it") }
        // Runs after the forEach, so an empty list still gets a single "(none)" bullet under its
        // header instead of a bare heading.
        if (whatWeKnow.isEmpty()) appendLine("  - (none)")
        appendLine("WHAT_WE_ASSUME:")
        whatWeAssume.forEach { appendLine("  - $it") }
        if (whatWeAssume.isEmpty()) appendLine("  - (none)")
        appendLine("WHY_LAWFUL: $whyLawful")
        appendLine("WHAT_WE_WILL_SAY:")
        // Splits only at the first newline. For a package built by from() with subject Hi and body
        // "Line1\nLine2", this prints "subject: subject=Hi", then "body: body=Line1", then Line2
        // on its own line. A newline inside the subject moves the split point into the subject
        // text.
        appendLine("  subject: ${whatWeWillSay.substringBefore('\n')}")
        // The empty default means text with no newline prints an empty body instead of repeating
        // the whole text.
        appendLine("  body: ${whatWeWillSay.substringAfter('\n', "")}")
        appendLine("WHAT_WE_WANT: $whatWeWant")
        appendLine("WHAT_WE_WILL_DO_NEXT: $whatWeWillDoNext")
        appendLine("WHAT_WILL_STOP_US: $whatWillStopUs")
        appendLine("COST: $cost")
        appendLine("RISK: $risk")
        appendLine("ACCOUNTABLE: $accountable")
        appendLine("ACTION_GATE: $actionGate")
    }

    companion object {
        /**
         * Several fields keep record values verbatim, with no blank check, so empty record strings
         * show up as empty values after their keys.
         */
        fun from(record: OutreachIntentRecord): OutreachReviewPackage {
            return OutreachReviewPackage(
                who = buildString {
                    append(record.company)
                    // The company is always included; recipient and channel are added only when
                    // not blank. For example, Acme, CTO and email give "Acme - CTO [email]", and
                    // Acme alone gives "Acme".
                    if (record.recipientOrFunction.isNotBlank()) append(" - ${record.recipientOrFunction}")
                    if (record.contactChannel.isNotBlank()) append(" [${record.contactChannel}]")
                },
                why = "${record.whyThisCompany.ifBlank { "(not specified)" }} | ICP: ${
                    record.icpHypothesis.ifBlank { "(not specified)" }
                }",
                whatWeKnow = record.verifiedFacts,
                whatWeAssume = record.inferences,
                whyLawful = buildString {
                    append("jurisdiction=${record.legalJurisdiction}; ")
                    append("consentBasis=${record.consentBasis}; ")
                    append("dnc=${record.dncResult}; ")
                    append("noSolicit=${record.noSolicitResult}; ")
                    append("reasoning=${record.legalReasoning}")
                },
                whatWeWillSay = "subject=${record.exactSubject}\nbody=${record.exactPlainTextBody}",
                whatWeWant = "cta=${record.cta}; expectedRecipientValue=${record.expectedRecipientValue}",
                whatWeWillDoNext = buildString {
                    append("expectedOutcome=${record.expectedOutcome}; ")
                    // Only the number of follow-up branches is shown, not their contents.
                    append("followUp=${record.followUpPlan.size} branch(es), max=${record.maxFollowUps}, timing=${record.followUpTiming}; ")
                    append("success=${record.successCriteria}")
                },
                whatWillStopUs = "kill=${record.killCriteria}; failure=${record.failureCriteria}",
                cost = buildString {
                    append("model=${record.estimatedModelCost}; ")
                    append("channel=${record.estimatedChannelCost}; ")
                    append("modelUsed=${record.modelUsed}")
                },
                risk = buildString {
                    // Uses the enum constant name, the same text describe() returns.
                    append("overall=${record.overallRiskClass.name}; ")
                    append("reputational=${record.reputationalRisk}; ")
                    append("legal=${record.legalRisk}; ")
                    append("security=${record.securityRisk}; ")
                    append("brand=${record.brandRisk}")
                },
                accountable = buildString {
                    append("lead=${record.executiveLead}")
                    // Support names are joined with bare commas and no spaces. The whole segment
                    // is left out when the list is empty, so the text is just "lead=...".
                    if (record.executiveSupport.isNotEmpty()) {
                        append("; support=${record.executiveSupport.joinToString(",")}")
                    }
                },
                actionGate = buildString {
                    append("preview=${record.actionGatePreview}; ")
                    append("wouldSendIfEnabled=${record.wouldSendIfEnabled}; ")
                    append("reason=${record.whyOrWhyNot}")
                    // Without a blocking policy the text ends at the reason segment, with no
                    // trailing separator.
                    if (record.blockingPolicy != null) {
                        append("; blockingPolicy=${record.blockingPolicy}")
                    }
                },
                channel = record.contactChannel,
                wouldSendIfEnabled = record.wouldSendIfEnabled,
            )
        }
    }
}
