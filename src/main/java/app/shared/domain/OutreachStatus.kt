/*
 * Serializable set of five outreach states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutreachStatus { NOT_READY, READY, SENT, REPLIED, STOPPED }
