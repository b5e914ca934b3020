/*
 * Stages of a prompt reconciliation, declared from detect to verify.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ReconciliationStage { DETECT, CLASSIFY, PROPOSE, APPROVE, APPLY, VERIFY }
