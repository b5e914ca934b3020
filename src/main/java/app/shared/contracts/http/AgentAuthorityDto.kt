package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** What the caller may do with Agents on this host: personal scope only, organisation publication closed. */
@Serializable
data class AgentAuthorityDto(
    val scope: AgentScope = AgentScope.PERSONAL,
    val organisationPublicationAvailable: Boolean = false,
)
