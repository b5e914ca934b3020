package app.host.commercial

import kotlinx.serialization.Serializable

/** Relationship strength bands JUNO computes (see JunoManifest operating contract). */
@Serializable
enum class JunoRelationshipStrength { NEW, EMERGING, WARM, STRONG, STRATEGIC, DORMANT, AT_RISK }
