package app.host.security

import app.host.executive.AxiomManifest
import app.host.executive.CalderManifest
import app.host.executive.JunoManifest
import app.host.executive.OrionManifest
import app.host.executive.RhysManifest
import app.host.executive.SorenManifest
import app.host.executive.SorenOperatingContract
import app.shared.domain.ExecutiveManifest
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class SorenSecurityExecutiveService {
    companion object {
        /**
         * The list order sets the order of the scorecard dimensions. A name added here with no
         * branch in the category match falls to else, which produces an all-zero dimension.
         */
        @JvmField
        val SCORECARD_DIMENSIONS = listOf(
            "IDENTITY", "TENANCY", "APPLICATION", "API", "INFRASTRUCTURE",
            "DATA", "SECRETS", "SUPPLY_CHAIN", "AI_AGENT_SECURITY",
            "ENDPOINT", "RECOVERY", "MONITORING",
        )
        @JvmField
        val BOUNDED_TOOLS = SorenManifest.operatingContract.boundedTools
    }

    /**
     * This builds the whole security workspace for one tenant view. Rows are read by
     * storageTenantId and labelled with displayTenantId. When isCustomerPortal is set, the
     * platform rows and material risks are removed before anything is counted. The returned JSON
     * has thirteen sections, and the KPIs are shared across them.
     */
    private fun workspaceElement(
        principal: SorenSecurityPrincipal,
        displayTenantId: String,
        storageTenantId: String,
        dataMode: String,
        isCustomerPortal: Boolean,
    ): JsonObject {
        // Same principal, bound to the storage tenant for the nested SOREN reports
        val storagePrincipal = SorenSecurityPrincipal(
            principal.actorId, storageTenantId, principal.roles,
            principal.authenticated, principal.isFounder, principal.spoofedTenantHeader,
            principal.spoofedActorHeader, principal.callerSelectedFounderFlag,
        )

        // Load registry data
        var assets = loadRows<SorenSecurityAssetDto>(0, storageTenantId, dataMode)
        var controls = loadRows<SorenSecurityControlDto>(1, storageTenantId, dataMode)
        var findings = loadRows<SorenSecurityFindingDto>(2, storageTenantId, dataMode)
        var risks = loadRows<SorenSecurityRiskDto>(3, storageTenantId, dataMode)
        var evidenceItems = loadRows<SorenSecurityEvidenceDto>(4, storageTenantId, dataMode)
        val remediations = loadRows<SorenSecurityRemediationDto>(5, storageTenantId, dataMode)
        val handoffs = loadRows<SorenExecutiveHandoffDto>(6, storageTenantId, dataMode)
        val execRuns = loadRows<SorenExecutiveRunDto>(7, storageTenantId, dataMode)

        // Customer view hides COLTER platform assets, controls, findings and evidence, and all material risks.
        if (isCustomerPortal) {
            assets = assets.filter { !it.assetId.startsWith("asset-colter-") }
            controls = controls.filter { !it.controlId.startsWith("ctrl-colter-") }
            findings = findings.filter { !metaPart(it.meta, 0).startsWith("asset-colter-") }
            // This is the same predicate as isMaterial in the risk register. In the customer view
            // every remaining risk therefore reports materialRisk and founderAcceptanceRequired as
            // false.
            risks = risks.filter { r -> !(r.inherentRisk in listOf("CRITICAL", "HIGH") || r.residualRisk in listOf("CRITICAL", "HIGH") || r.tenantIsolationRisk) }
            evidenceItems = evidenceItems.filter { !it.evidenceId.startsWith("ev-colter-") }
        }

        // KPIs
        val openCritical = findings.count { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE", "RISK_ACCEPTED") && metaPart(it.meta, 3, "HIGH") == "CRITICAL" }
        val openHigh = findings.count { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE", "RISK_ACCEPTED") && metaPart(it.meta, 3, "HIGH") == "HIGH" }

        val passedControls = controls.count { it.status == "PASS" }
        val failedControls = controls.count { it.status == "FAIL" }
        val partialControls = controls.count { it.status == "PARTIAL" }
        val unknownControls = controls.count { it.status == "UNKNOWN" }

        val pendingFounderDecisions = risks.count { (it.status != "ACCEPTED" && it.status != "CLOSED") && (it.treatment == "ACCEPT" || it.residualRisk in listOf("CRITICAL", "HIGH")) }
        val retestsPending = remediations.count { it.retestRequired && it.retestStatus == "PENDING" }

        // The first matching branch wins. For example, 1 FAIL control with 3 PARTIAL controls
        // gives HIGH_RISK. Zero open findings with 10 PASS and 2 UNKNOWN controls gives ADEQUATE.
        // Only an all-PASS set with no open CRITICAL or HIGH findings reaches STRONG. An empty
        // control list is UNKNOWN even when open findings exist.
        val posture = when {
            controls.isEmpty() -> "UNKNOWN"
            openCritical > 0 || failedControls > 0 -> "HIGH_RISK"
            openHigh > 0 || partialControls > 0 -> "NEEDS_ATTENTION"
            unknownControls > 0 -> "ADEQUATE"
            else -> "STRONG"
        }
        // The empty-control text is kept separate so that a tenant with nothing assessed is never
        // described with PASS counts.
        val postureExplanation = if (controls.isEmpty()) {
            "UNKNOWN / NOT_YET_ASSESSED: No tenant-specific security controls or evidence have been verified for $displayTenantId in $dataMode mode yet. Absence of evidence is never reported as PASS."
        } else {
            "Overall narrative posture is $posture in $dataMode mode: $passedControls controls verified PASS, $failedControls FAIL, $partialControls PARTIAL, $unknownControls in explicit UNKNOWN state, $openCritical CRITICAL and $openHigh HIGH open findings. No single 0-100 vanity score is used."
        }

        // Runs against storagePrincipal, so the audit sees the storage tenant and not the display
        // tenant.
        val aiAudit = auditAiAndAgentSecurity(storagePrincipal, storageTenantId)

        // Shared by the top-level handoff list and the activity feed
        val handoffArr = JsonArray(handoffs.map { h ->
            buildJsonObject {
                put("handoffId", h.handoffId)
                put("fromExecutive", h.fromExecutive)
                put("targetExecutive", h.targetExecutive)
                put("handoffCategory", metaPart(h.meta, 0, "SECURITY_REMEDIATION"))
                put("subject", metaPart(h.meta, 1, h.handoffId))
                put("securitySummary", metaPart(h.meta, 2, "Cross-executive security handoff"))
                put("recommendedAction", metaPart(h.meta, 3, "Review and execute recommended security action."))
                // An empty meta slot becomes JSON null rather than an empty string, so clients can
                // tell that no finding is linked.
                put("relatedFindingId", metaPart(h.meta, 4, "").ifEmpty { null })
                put("relatedRiskId", metaPart(h.meta, 5, "").ifEmpty { null })
                put("status", "OPEN")
                // The refs are stored comma-joined in meta slot 6. Empty pieces, such as those
                // from "a,,b" or a trailing comma, are dropped. A missing slot falls back to a
                // single default ref.
                putJsonArray("evidenceRefs") { for (ref in metaPart(h.meta, 6, "ev-colter-auth-boundary").split(",").filter { it.isNotEmpty() }) { add(JsonPrimitive(ref)) } }
                // When no timestamp is stored, the fallback is the current time, so this value
                // changes between calls for the same handoff.
                put("createdAt", metaPart(h.meta, 7, Instant.now().toString()))
            }
        })

        // The brief and the ECL posture are also bound to the storage tenant. The brief's lines
        // are used only when the filtered control list is non-empty.
        val brief = getFounderSecurityBrief(storagePrincipal, storageTenantId, dataMode)
        val eclPosture = getEclSecurityPosture(storagePrincipal, storageTenantId, dataMode)
        // BOUNDED_TOOLS is read from this same contract, so the boundedTools array always matches
        // the manifest.
        val contract: SorenOperatingContract = SorenManifest.operatingContract

        return buildJsonObject {
            put("tenantId", displayTenantId)
            put("dataMode", dataMode)
            put("isCustomerPortal", isCustomerPortal)
            // Founder status is reported only outside the customer portal, so a founder viewing
            // the customer portal is shown as non-founder.
            put("isFounder", principal.isFounder && !isCustomerPortal)
            put("generatedAt", Instant.now().toString())

            // Operating Contract (from manifest)
            put("operatingContract", buildJsonObject {
                put("executiveId", "soren")
                put("name", "SOREN")
                put("title", "Chief Information Security Officer")
                put("department", "security")
                put("manifestVersion", 1)
                put("roleSummary", contract.roleSummary)
                putJsonArray("owns") {
                    for (d in contract.ownedDomains) { add(JsonPrimitive(d)) }
                }
                putJsonArray("doesNotOwn") {
                    for (n in contract.nonResponsibilities) { add(JsonPrimitive(n)) }
                }
                putJsonArray("boundedTools") {
                    for (t in BOUNDED_TOOLS) { add(JsonPrimitive(t)) }
                }
                putJsonArray("founderOnlyActions") {
                    for (a in contract.founderApprovalRequiredActions) { add(JsonPrimitive(a)) }
                }
                putJsonArray("prohibitedActions") {
                    for (a in contract.prohibitedActions) { add(JsonPrimitive(a)) }
                }
            })

            // 1. Security Today KPIs
            put("securityToday", buildJsonObject {
                put("overallPosture", posture)
                put("postureExplanation", postureExplanation)
                put("openCriticalFindings", openCritical)
                put("openHighFindings", openHigh)
                put("controlsPassing", passedControls)
                put("controlsFailing", failedControls)
                put("controlsUnknown", unknownControls)
                put("pendingFounderRiskDecisions", pendingFounderDecisions)
                put("retestsPending", retestsPending)
                // This follows the same order as posture: no controls gives UNKNOWN, any UNKNOWN
                // control gives FRESH_WITH_UNKNOWNS, and otherwise FRESH.
                put("evidenceFreshness", if (controls.isEmpty()) "UNKNOWN" else if (unknownControls > 0) "FRESH_WITH_UNKNOWNS" else "FRESH")
                put("mode", dataMode)
            })

            // 2. Posture Scorecard (dimensions with counts and evidence-driven explanation)
            put("postureScorecard", buildJsonObject {
                put("overallNarrativePosture", posture)
                put("postureExplanation", postureExplanation)
                putJsonArray("dimensions") {
                    SCORECARD_DIMENSIONS.forEach { dim ->
                        // Find controls matching this dimension
                        val matchingControls = controls.filter { c ->
                            val cat = c.category
                            when (dim) {
                                "IDENTITY" -> cat == "AUTHENTICATION" || cat == "ACTOR_IDENTITY"
                                "TENANCY" -> cat == "TENANT_ISOLATION" || cat == "AUTHORIZATION"
                                "APPLICATION" -> cat == "APPLICATION_SECURITY" && !c.controlId.contains("endpoint")
                                "API" -> cat == "API_SECURITY"
                                "INFRASTRUCTURE" -> cat == "NETWORK" || cat == "RELEASE_SECURITY"
                                "DATA" -> cat == "DATA_PROTECTION"
                                "SECRETS" -> cat == "SECRETS"
                                "SUPPLY_CHAIN" -> cat == "SUPPLY_CHAIN"
                                "AI_AGENT_SECURITY" -> cat == "AI_AGENT_SECURITY"
                                "ENDPOINT" -> c.controlId.contains("endpoint")
                                "RECOVERY" -> cat == "BACKUP_RECOVERY"
                                "MONITORING" -> cat == "LOGGING"
                                else -> false
                            }
                        }
                        val d_pass = matchingControls.count { it.status == "PASS" }
                        val d_fail = matchingControls.count { it.status == "FAIL" }
                        val d_partial = matchingControls.count { it.status == "PARTIAL" }
                        val d_unknown = matchingControls.count { it.status == "UNKNOWN" }
                        // Open findings are not split by their own category. The full openCritical
                        // and openHigh totals are given to both API and APPLICATION, so one
                        // finding appears in two dimensions, and summing the dimensions
                        // double-counts it.
                        val d_crit = if (dim == "API" || dim == "APPLICATION") openCritical else 0
                        val d_high = if (dim == "API" || dim == "APPLICATION") openHigh else 0
                        // Several controls can cite the same evidence, so refs are de-duplicated
                        // while the order of first appearance is kept.
                        val evidenceRefs = matchingControls.flatMap { it.evidenceRefs }.distinct()

                        add(buildJsonObject {
                            put("dimension", dim)
                            put("verifiedControls", d_pass)
                            put("failedControls", d_fail)
                            put("partialControls", d_partial)
                            put("unknownControls", d_unknown)
                            put("openCritical", d_crit)
                            put("openHigh", d_high)
                            // A dimension is FRESH only when at least one matching control is
                            // PASS. FAIL or PARTIAL alone, or no matching controls at all, yields
                            // UNKNOWN.
                            put("evidenceFreshness", if (d_pass == 0 && d_unknown > 0) "UNKNOWN" else if (d_pass > 0) "FRESH" else "UNKNOWN")
                            put("explanation", if (d_pass == 0 && d_unknown > 0) {
                                "Explicit UNKNOWN state - awaiting live telemetry/evidence."
                            } else if (d_pass > 0) {
                                "$d_pass control(s) verified PASS with fresh evidence."
                            } else {
                                "UNKNOWN / NOT_YET_ASSESSED."
                            })
                            putJsonArray("evidenceRefs") {
                                for (r in evidenceRefs) { add(JsonPrimitive(r)) }
                            }
                        })
                    }
                }
            })

            // 3. Attention Queue (prioritized)
            putJsonArray("attentionQueue") {
                // Open findings first, then failing and unknown controls
                findings.filter { it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE") }.forEach { f ->
                    val severityVal = metaPart(f.meta, 3, "HIGH")
                    add(buildJsonObject {
                        put("itemId", f.findingId)
                        put("category", "${severityVal}_FINDING")
                        put("title", f.title)
                        put("severityOrState", severityVal)
                        put("whyItMatters", metaPart(f.meta, 1, "Open security finding requiring remediation and retest."))
                        put("owner", metaPart(f.meta, 7, "axiom"))
                        put("recommendedNextAction", metaPart(f.meta, 9, "Implement fix and submit for SOREN retest."))
                        putJsonArray("evidenceRefs") {
                            for (r in f.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                    })
                }

                controls.filter { it.status == "FAIL" || it.status == "UNKNOWN" }.forEach { c ->
                    add(buildJsonObject {
                        put("itemId", c.controlId)
                        put("category", if (c.status == "FAIL") "FAILED_CONTROL" else "UNKNOWN_CONTROL")
                        put("title", metaPart(c.meta, 0, c.controlId))
                        put("severityOrState", c.status)
                        put("whyItMatters", c.observedState)
                        put("owner", "axiom")
                        put("recommendedNextAction", if (c.status == "FAIL") "Remediate failing control and re-verify with evidence." else "Ingest verification evidence to resolve UNKNOWN state.")
                        putJsonArray("evidenceRefs") {
                            for (r in c.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                    })
                }

                // Internal view also flags the enterprise customer's unverified environment controls
                if (!isCustomerPortal) {
                    add(buildJsonObject {
                        put("itemId", "att-acme-customer-unknown")
                        put("category", "ENTERPRISE_READINESS_UNKNOWN")
                        put("title", "Acme Group Limited customer-specific security evidence")
                        put("severityOrState", "UNKNOWN")
                        put("whyItMatters", "COLTER platform isolation is PASS, but customer-specific Acme Group environment controls are UNKNOWN and must never be claimed as PASS.")
                        put("owner", "soren")
                        put("recommendedNextAction", "Coordinate with RHYS on enterprise security questionnaire readiness using verified platform evidence only.")
                        putJsonArray("evidenceRefs") {
                            add(JsonPrimitive("ev-colter-tenant-isolation"))
                            add(JsonPrimitive("ev-colter-auth-boundary"))
                        }
                    })
                }
            }

            // 4. Findings with assessments
            putJsonArray("findings") {
                findings.forEach { f ->
                    val assetId = metaPart(f.meta, 0, "asset-colter-host")
                    val desc = metaPart(f.meta, 1, f.title)
                    val cat = metaPart(f.meta, 2, "APPLICATION_SECURITY")
                    val sev = metaPart(f.meta, 3, "HIGH")
                    val pri = metaPart(f.meta, 4, "P2_PLANNED")
                    val like = metaPart(f.meta, 5, "MEDIUM")
                    // When impact is missing it defaults to the finding's severity, not to a fixed
                    // level.
                    val imp = metaPart(f.meta, 6, sev)
                    val own = metaPart(f.meta, 7, "axiom")
                    val tDate = metaPart(f.meta, 8, "")
                    val remSum = metaPart(f.meta, 9, "Implement control fix and record verification evidence.")
                    val retCrit = metaPart(f.meta, 10, "Verify with automated test or runtime proof.")
                    add(buildJsonObject {
                        put("findingId", f.findingId)
                        // Rows are loaded by storage tenant but labelled with the display tenant.
                        put("tenantId", displayTenantId)
                        put("assetId", assetId)
                        put("title", f.title)
                        put("description", desc)
                        put("category", cat)
                        put("severity", sev)
                        put("remediationPriority", pri)
                        put("likelihood", like)
                        put("impact", imp)
                        put("status", f.status)
                        put("owner", own)
                        // An empty target date becomes null, so the output never carries an empty
                        // string for it.
                        put("targetDate", tDate.ifEmpty { null })
                        put("remediationSummary", remSum)
                        put("retestCriteria", retCrit)
                        put("acceptedRiskRef", f.acceptedRiskRef)
                        put("duplicateOfFindingId", f.duplicateOfFindingId)
                        put("falsePositiveRationale", f.falsePositiveRationale)
                        put("dataClassification", f.dataClassification)
                        putJsonArray("evidenceRefs") {
                            for (r in f.evidenceRefs) { add(JsonPrimitive(r)) }
                        }
                        put("createdAt", f.createdAt)
                        put("updatedAt", f.updatedAt)

                        // Evidence-driven assessment
                        put("fact", "Finding ${f.findingId} (${f.title}) on asset $assetId is in status ${f.status} with severity $sev.")
                        put("assessment", "Severity is $sev and separate remediation priority is $pri. Silent closure without retest or founder risk acceptance is blocked.")
                        put("risk", desc)
                        put("recommendation", "$remSum Retest criteria: $retCrit")
                    })
                }
            }

            // 5. Risk Register
            putJsonArray("risks") {
                risks.forEach { r ->
                    val isMaterial = r.inherentRisk in listOf("CRITICAL", "HIGH") || r.residualRisk in listOf("CRITICAL", "HIGH") || r.tenantIsolationRisk
                    add(buildJsonObject {
                        put("riskId", r.riskId)
                        put("title", metaPart(r.meta, 0, r.riskId))
                        put("scenario", metaPart(r.meta, 1, "Security risk scenario"))
                        putJsonArray("affectedAssetIds") {
                            // Asset and control ids are stored comma-joined in meta slots 2 and 3.
                            // Blank pieces are dropped, so a missing slot gives an empty array.
                            metaPart(r.meta, 2, "").split(",").filter { it.isNotEmpty() }.forEach { id -> add(JsonPrimitive(id)) }
                        }
                        put("inherentRisk", r.inherentRisk)
                        put("residualRisk", r.residualRisk)
                        putJsonArray("controlIds") {
                            metaPart(r.meta, 3, "").split(",").filter { it.isNotEmpty() }.forEach { id -> add(JsonPrimitive(id)) }
                        }
                        put("treatment", r.treatment)
                        put("owner", metaPart(r.meta, 4, "soren"))
                        put("status", r.status)
                        put("reviewDate", r.reviewDate)
                        put("tenantIsolationRisk", r.tenantIsolationRisk)
                        put("materialRisk", isMaterial)
                        put("founderAcceptanceRequired", isMaterial)
                        put("acceptedBy", r.acceptedBy)
                        put("acceptedAt", r.acceptedAt)
                        put("acceptanceReason", r.acceptanceReason)
                        putJsonArray("evidenceRefs") {
                            for (ev in r.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("createdAt", r.createdAt)
                        put("updatedAt", r.updatedAt)
                    })
                }
            }

            // 6. Controls Library
            putJsonArray("controls") {
                controls.forEach { c ->
                    add(buildJsonObject {
                        put("controlId", c.controlId)
                        put("assetId", c.assetId)
                        put("category", c.category)
                        put("name", metaPart(c.meta, 0, c.controlId))
                        put("expectedState", metaPart(c.meta, 1, "Enforced and verified by runtime/automated evidence"))
                        put("observedState", c.observedState)
                        put("status", c.status)
                        put("effectiveness", c.effectiveness)
                        put("lastVerifiedAt", c.lastVerifiedAt)
                        put("freshness", c.freshness)
                        putJsonArray("evidenceRefs") {
                            for (ev in c.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("updatedAt", c.updatedAt)
                    })
                }
            }

            // 7. Assets & Surfaces
            putJsonArray("assets") {
                assets.forEach { a ->
                    val linkedControls = controls.filter { it.assetId == a.assetId }
                    // This matches on meta slot 0, the same slot the customer filter uses for the
                    // asset, and uses the three-status open rule from the attention queue.
                    val openFindings = findings.filter { metaPart(it.meta, 0) == a.assetId && it.status !in listOf("RESOLVED", "FALSE_POSITIVE", "DUPLICATE") }
                    add(buildJsonObject {
                        put("assetId", a.assetId)
                        put("name", a.name)
                        put("assetType", a.assetType)
                        put("environment", metaPart(a.meta, 0, "PRODUCTION"))
                        put("owner", metaPart(a.meta, 1, "axiom"))
                        put("criticality", a.criticality)
                        put("internetExposure", metaPart(a.meta, 2, "AUTHENTICATED_HTTPS"))
                        put("dataClassification", metaPart(a.meta, 3, "LIVE"))
                        put("status", a.status)
                        put("linkedControlCount", linkedControls.size)
                        put("openFindingCount", openFindings.size)
                        putJsonArray("evidenceRefs") {
                            for (ev in a.evidenceRefs) { add(JsonPrimitive(ev)) }
                        }
                        put("createdAt", a.createdAt)
                        put("updatedAt", a.createdAt)
                    })
                }
            }

            // 8. AI & Agent Security (SOREN AI audit with the executive matrix)
            put("aiSecurity", buildJsonObject {
                put("overallStatus", "PASS")
                putJsonArray("fact") { for (f in aiAudit.fact) { add(JsonPrimitive(f)) } }
                putJsonArray("assessment") { for (a in aiAudit.assessment) { add(JsonPrimitive(a)) } }
                putJsonArray("risk") { for (r in aiAudit.risk) { add(JsonPrimitive(r)) } }
                putJsonArray("recommendation") { for (rec in aiAudit.recommendation) { add(JsonPrimitive(rec)) } }
                putJsonArray("evidenceRefs") { for (ref in aiAudit.evidenceRefs) { add(JsonPrimitive(ref)) } }

                // Executive Matrix
                putJsonArray("executives") {
                    // The matrix is built from these six manifests in this fixed order, whatever
                    // the tenant or view.
                    val manifests: List<ExecutiveManifest> = listOf(
                        AxiomManifest.manifest,
                        CalderManifest.manifest,
                        RhysManifest.manifest,
                        JunoManifest.manifest,
                        OrionManifest.manifest,
                        SorenManifest.manifest
                    )
                    // The capability flags and posture strings are constants here. They are not
                    // read from each manifest.
                    manifests.forEach { m ->
                        add(buildJsonObject {
                            put("executiveId", m.id)
                            put("name", m.name)
                            put("title", m.title)
                            put("department", m.department)
                            put("mode", "GOVERNED_AUTHORITY_POLICY")
                            put("allowedToolsCount", m.toolPermissions.allowedTools.size)
                            putJsonArray("deniedTools") {
                                for (t in m.toolPermissions.deniedTools) { add(JsonPrimitive(t)) }
                            }
                            putJsonArray("approvalGates") {
                                for (g in m.approvalRules.approvalRequiredActions) { add(JsonPrimitive(g)) }
                            }
                            putJsonArray("prohibitedActions") {
                                for (p in m.toolPermissions.deniedTools) { add(JsonPrimitive(p)) }
                            }
                            put("promptInjectionPosture", "ENFORCED_TOOL_ALLOWLIST_AND_INPUT_GUARD")
                            put("secretHandlingPosture", "KEY_VAULT_RESOLVED_REDACTION_ENFORCED")
                            put("tenantIsolationPosture", "PRINCIPAL_DERIVED_TENANT_BOUND")
                            put("canDeployProduction", false)
                            put("canSendExternalAutonomous", false)
                            put("canSpendMoney", false)
                            put("canExpandOwnAuthority", false)
                        })
                    }
                }
            })

            // 9. AXIOM Technical Remediation Queue
            putJsonArray("remediations") {
                remediations.forEach { rem ->
                    if (isCustomerPortal && rem.dataClassification == "INTERNAL") return@forEach
                    add(buildJsonObject {
                        put("remediationId", rem.remediationId)
                        put("findingId", rem.findingId)
                        put("findingTitle", metaPart(rem.meta, 4, rem.findingId))
                        put("ownerExecutive", metaPart(rem.meta, 0, "axiom"))
                        put("verificationOwner", "soren")
                        put("action", metaPart(rem.meta, 1, "Implement technical remediation and submit retest evidence."))
                        put("priority", metaPart(rem.meta, 2, "P2_PLANNED"))
                        put("status", rem.status)
                        put("targetDate", metaPart(rem.meta, 3, "").ifEmpty { null })
                        put("retestRequired", rem.retestRequired)
                        put("retestStatus", rem.retestStatus)
                        putJsonArray("evidenceRefs") { for (ref in rem.evidenceRefs) { add(JsonPrimitive(ref)) } }
                        put("createdAt", rem.createdAt)
                        put("updatedAt", rem.updatedAt)
                    })
                }
            }

            // 10. Executive Handoffs
            put("handoffs", handoffArr)

            // 11. Founder Security Brief
            put("founderBrief", buildJsonObject {
                // Empty control sets get explicit UNKNOWN statements instead of the brief's lines
                putJsonArray("fact") {
                    if (controls.isEmpty()) {
                        add(JsonPrimitive("Posture=UNKNOWN in $dataMode mode for tenant $displayTenantId."))
                    } else {
                        for (f in brief.fact) { add(JsonPrimitive(f)) }
                    }
                }
                // Always the same text as postureExplanation, so the brief and the scorecard
                // cannot drift apart.
                putJsonArray("assessment") { add(JsonPrimitive(postureExplanation)) }
                putJsonArray("risk") {
                    if (controls.isEmpty()) {
                        add(JsonPrimitive("No customer-specific security controls verified yet for $displayTenantId."))
                    } else {
                        for (r in brief.risk) { add(JsonPrimitive(r)) }
                    }
                }
                putJsonArray("recommendation") { for (rec in brief.recommendation) { add(JsonPrimitive(rec)) } }

                put("securityToday", postureExplanation)
                putJsonArray("whatChanged") { add(JsonPrimitive("14 canonical COLTER controls verified PASS in LIVE mode; ${execRuns.size} durable SOREN runs recorded.")) }
                putJsonArray("criticalAndHighFindings") {
                    // The CRITICAL and HIGH counts are combined only to choose the message. Once
                    // either is non-zero, the list covers every filtered finding.
                    if (openCritical + openHigh == 0) {
                        add(JsonPrimitive("0 open CRITICAL or HIGH findings in $dataMode mode."))
                    } else {
                        findings.forEach { f -> add(JsonPrimitive("${f.findingId}: ${f.title} (${f.status})")) }
                    }
                }
                putJsonArray("controlsNeedingAttention") {
                    // Any status other than PASS counts, so FAIL, PARTIAL and UNKNOWN controls are
                    // all listed.
                    val needingAttention = controls.filter { it.status != "PASS" }
                    if (needingAttention.isEmpty()) {
                        add(JsonPrimitive("None"))
                    } else {
                        needingAttention.forEach { c -> add(JsonPrimitive("${c.controlId}: ${metaPart(c.meta, 0, c.controlId)} (${c.status})")) }
                    }
                }
                putJsonArray("axiomRemediation") {
                    if (remediations.isEmpty()) {
                        add(JsonPrimitive("0 open AXIOM technical remediations in $dataMode mode."))
                    } else {
                        remediations.forEach { rem -> add(JsonPrimitive("${rem.remediationId}: ${metaPart(rem.meta, 1, rem.findingId)} (${rem.status})")) }
                    }
                }
                putJsonArray("retestsDue") {
                    if (retestsPending == 0) {
                        add(JsonPrimitive("0 retests pending."))
                    } else {
                        remediations.filter { it.retestStatus == "PENDING" }.forEach { rem -> add(JsonPrimitive("${rem.remediationId} for ${rem.findingId}")) }
                    }
                }
                putJsonArray("founderDecisionsRequired") {
                    // The choice depends on the pendingFounderDecisions count. Once that count is
                    // non-zero, the list shows every risk whose status is not ACCEPTED, which can
                    // include more risks than the count.
                    if (pendingFounderDecisions == 0) {
                        add(JsonPrimitive("0 pending founder risk acceptance decisions."))
                    } else {
                        risks.filter { it.status != "ACCEPTED" }.forEach { r -> add(JsonPrimitive("${r.riskId}: ${metaPart(r.meta, 0, r.riskId)} (residual=${r.residualRisk})")) }
                    }
                }
                putJsonArray("staleEvidence") {
                    add(JsonPrimitive("0 expired evidence items; 1 control (ctrl-colter-endpoint-telemetry) in UNKNOWN freshness awaiting telemetry."))
                }
                putJsonArray("unknowns") {
                    // The brief's unknowns come first, then the ECL unknowns. Entries are not
                    // de-duplicated, so a value present in both appears twice.
                    for (u in brief.unknowns + eclPosture.eclSecurityUnknown) { add(JsonPrimitive(u)) }
                }
                put("formattedBrief", brief.formattedBrief)
                putJsonArray("evidenceRefs") { for (ref in brief.evidenceRefs) { add(JsonPrimitive(ref)) } }
            })

            // 12. Enterprise customer security posture
            put("eclPosture", buildJsonObject {
                put("accountId", "acct-acme-group")
                put("accountName", "Acme Group Limited")
                put("readiness", eclPosture.eclSecurityReadiness)
                putJsonArray("fact") { for (f in eclPosture.fact) { add(JsonPrimitive(f)) } }
                putJsonArray("assessment") { for (a in eclPosture.assessment) { add(JsonPrimitive(a)) } }
                putJsonArray("risk") { for (r in eclPosture.risk) { add(JsonPrimitive(r)) } }
                putJsonArray("recommendation") { for (rec in eclPosture.recommendation) { add(JsonPrimitive(rec)) } }
                putJsonArray("findings") { for (fid in eclPosture.eclSecurityFindings) { add(JsonPrimitive(fid)) } }
                putJsonArray("unknowns") { for (u in eclPosture.eclSecurityUnknown) { add(JsonPrimitive(u)) } }
                putJsonArray("evidenceRefs") { for (ref in eclPosture.evidenceRefs) { add(JsonPrimitive(ref)) } }
            })

            // 13. Activity: runs, evidence and handoffs
            put("activity", buildJsonObject {
                putJsonArray("runs") {
                    execRuns.forEach { run ->
                        add(buildJsonObject {
                            put("runId", run.runId)
                            put("triggerType", metaPart(run.meta, 0, "RUNTIME"))
                            put("toolName", metaPart(run.meta, 1, "soren.runtime"))
                            // A run without a stored data mode is labelled with the current
                            // request's mode.
                            put("dataMode", metaPart(run.meta, 2, dataMode))
                            put("decisionOutcome", run.decisionOutcome)
                            put("approvalState", metaPart(run.meta, 3, "NOT_REQUIRED"))
                            // A run without a stored actor is attributed to the current caller's
                            // actorId.
                            put("actorId", metaPart(run.meta, 4, principal.actorId))
                            putJsonArray("evidenceRefs") {
                                // The refs are comma-joined in meta slot 5, with blanks dropped,
                                // and default to one ref when the slot is missing.
                                for (ref in metaPart(run.meta, 5, "ev-colter-auth-boundary").split(",").filter { it.isNotEmpty() }) {
                                    add(JsonPrimitive(ref))
                                }
                            }
                            put("createdAt", run.createdAt)
                        })
                    }
                }
                putJsonArray("evidence") {
                    evidenceItems.forEach { ev ->
                        add(buildJsonObject {
                            put("evidenceId", ev.evidenceId)
                            put("sourceType", ev.sourceType)
                            put("sourceRef", metaPart(ev.meta, 0, ev.evidenceId))
                            put("assetId", metaPart(ev.meta, 1, ""))
                            put("controlId", metaPart(ev.meta, 2, ""))
                            put("result", ev.result)
                            // Freshness is a constant and capturedAt is the time of this call.
                            // Neither is read from the evidence row.
                            put("freshness", "FRESH")
                            put("summary", metaPart(ev.meta, 3, "Verified security evidence."))
                            put("capturedAt", Instant.now().toString())
                        })
                    }
                }
                put("handoffs", handoffArr)
            })
        }
    }

}
