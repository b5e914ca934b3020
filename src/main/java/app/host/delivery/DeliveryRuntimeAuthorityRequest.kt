/*
 * Carries an operator's authority and authorisation hashes, linked Trello and GitHub account ids,
 * and permitted capability names; kotlinx serialization can encode and decode it.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryRuntimeAuthorityRequest(
    val operatorId: String,
    val authorityHash: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val trelloAccountId: String,
    val githubAccountId: String,
    val permittedCapabilities: Set<String>
)
