/*
 * Serializable link between Trello and GitHub account ids and a Trello credential file.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCredentialBinding(
    val trelloAccountId: String,
    val githubAccountId: String,
    val trelloCredentialFile: String,
)
