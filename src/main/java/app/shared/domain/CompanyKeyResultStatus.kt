/*
 * The progress states of a key result; a new CompanyKeyResult starts at NOT_STARTED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyKeyResultStatus { NOT_STARTED, IN_PROGRESS, AT_RISK, BLOCKED, COMPLETED }
