/*
 * Serializable participant statuses: waiting, running, completed, failed, cancelled, interrupted
 * or skipped.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class CoordinationParticipantStatusDto { WAITING, RUNNING, COMPLETED, FAILED, CANCELLED, INTERRUPTED, SKIPPED }
