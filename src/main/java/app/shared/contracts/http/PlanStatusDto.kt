/*
 * Plan lifecycle states, serialized in JSON by their constant names.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class PlanStatusDto { DRAFT, PUBLISHED, RETIRED }
