/*
 * Only question is required; missing ids decode as null and a missing dataMode decodes as LIVE.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysConsultRequest(
    val question: String,
    val accountId: String? = null,
    val opportunityId: String? = null,
    val dataMode: RhysDataMode = RhysDataMode.LIVE
)
