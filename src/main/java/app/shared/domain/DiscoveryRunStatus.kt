/*
 * Discovery run states: in progress, completed, failed, or halted.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DiscoveryRunStatus { IN_PROGRESS, COMPLETED, FAILED, HALTED }
