/*
 * Where an observation came from, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ObservationSourceTypeDto { USER_FEEDBACK, EVALUATION, RUNTIME_FAILURE, AGENT_REPORT }
