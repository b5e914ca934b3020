/*
 * Serializable three-way status of a legal send gate.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class LegalSendGateStatus { OPEN, PARTIAL, CLOSED }
