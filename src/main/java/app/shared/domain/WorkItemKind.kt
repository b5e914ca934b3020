/*
 * Category of work a WorkItem represents, stored in its kind field.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkItemKind { ANALYSIS, OBSERVATION, EVIDENCE_PUBLICATION, IMPLEMENTATION, EVALUATION }
