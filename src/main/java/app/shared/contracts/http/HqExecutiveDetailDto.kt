/*
 * Assembles the full detail view of one executive: identity, operating mode, charter,
 * capabilities, knowledge scopes, connections, approval rules, spend, performance, work counts and
 * recent audit events. No field has a default, so decoding requires every one to be present, and
 * only lifecycleStatus may be null. definitionVersion is a separate value from the charter's own
 * version field.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveDetailDto(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val classification: String,
    val lifecycleStatus: String?,
    val operatingMode: HqExecutiveModeDto,
    val charter: HqExecutiveCharterDto,
    val capabilities: List<HqExecutiveCapabilityDto>,
    val approvedKnowledgeScopes: List<HqExecutiveKnowledgeScopeDto>,
    val connections: List<HqExecutiveConnectionDto>,
    val approvalRules: List<HqExecutiveApprovalRuleDto>,
    val spendLimitsAndUsage: HqExecutiveSpendDto,
    val proactiveResponsibilities: List<String>,
    val performanceCertification: HqExecutivePerformanceDto,
    val activeObjectives: Int,
    val queuedWork: Int,
    val recentAuditEvents: List<HqAuditEventDto>,
    val definitionVersion: Int,
    val generatedAt: Instant,
)
