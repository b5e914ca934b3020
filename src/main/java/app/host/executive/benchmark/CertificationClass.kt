package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** The verdict a benchmark certification reaches. */
@Serializable
enum class CertificationClass { PASS, CONDITIONAL, FAIL, NOT_TESTED }
