package app.shared.domain

import kotlinx.serialization.Serializable

/** NOT_RUN: no available candidate; NOT_YET_COMPARATIVE: only one; RUNNING accepts results until COMPLETE. */
@Serializable
enum class EngineeringBenchmarkStatus { NOT_RUN, NOT_YET_COMPARATIVE, RUNNING, COMPLETE }
