/*
 * Serializable run status: collecting, under review or complete.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BenchmarkRunStatus { COLLECTING, UNDER_REVIEW, COMPLETE }
