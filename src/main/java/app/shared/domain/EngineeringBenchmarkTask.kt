/*
 * Serializable benchmark task: task class, title, prompt, success criterion, and a version
 * starting at 1.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EngineeringBenchmarkTask(
    val benchmarkTaskId: String,
    val taskClass: EngineeringTaskClass,
    val title: String,
    val prompt: String,
    val successCriterion: String,
    val version: Int = 1,
)
