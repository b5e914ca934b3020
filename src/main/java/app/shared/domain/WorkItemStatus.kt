/*
 * WorkItem states, from QUEUED and RUNNING to completed, failed, blocked or cancelled.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkItemStatus { QUEUED, RUNNING, COMPLETED, FAILED, BLOCKED, CANCELLED }
