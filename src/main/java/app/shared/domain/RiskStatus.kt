/*
 * Risk lifecycle states, from OPEN through mitigation or acceptance to CLOSED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RiskStatus { OPEN, MITIGATING, MITIGATED, ACCEPTED, CLOSED }
