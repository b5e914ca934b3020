/*
 * Bundles one tenant's relationship workspace into a single serializable snapshot of people,
 * organisations, relationships, interactions, signals, handoffs, overview metrics and
 * observability data.
 */
package app.host.commercial

import app.host.executive.JunoOperatingContract
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so decoding fails if any key is missing. Each nested type
 * needs its own serializer, and generatedAt is a plain string whose format is not checked here.
 */
@Serializable
data class JunoRelationshipWorkspaceStateDto(
    val tenantId: String,
    val dataMode: JunoDataMode,
    val generatedAt: String,
    val operatingContract: JunoOperatingContract,
    val overview: JunoRelationshipOverviewMetricsDto,
    val eclRelationshipBrief: JunoEclRelationshipBriefDto,
    val people: List<JunoPersonContactDto>,
    val organisations: List<JunoOrganisationDto>,
    val relationships: List<JunoRelationshipDto>,
    val interactions: List<JunoInteractionDto>,
    val signals: List<JunoCommunitySignalDto>,
    val handoffs: List<JunoExecutiveHandoffDto>,
    val observability: JunoExecutiveObservabilityDto
)
