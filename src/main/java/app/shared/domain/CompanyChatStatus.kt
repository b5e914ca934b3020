/*
 * The status a CompanyChatTurn carries: running, completed or failed.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyChatStatus { RUNNING, COMPLETED, FAILED }
