/*
 * Describes a community experiment. By default it is synthetic, not run externally, and at version
 * 1.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class CommunityExperiment(
    val experimentId: String,
    val type: Type,
    val status: Status,
    val synthetic: Boolean = true,
    val runExternally: Boolean = false,
    val version: Int = 1,
) {
    @Serializable
    enum class Type { ENGAGEMENT, ONBOARDING, CONTENT, PROGRAMME, MESSAGING }

    @Serializable
    enum class Status { DESIGNED, RUNNING, COMPLETED, ABANDONED }
}
