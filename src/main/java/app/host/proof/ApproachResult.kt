package app.host.proof

import java.math.BigDecimal

/**
 * One approach’s observed behaviour on a scenario, in benchmark units.
 */
data class ApproachResult(
    val name: String,
    val cash: BigDecimal,
    val revenue: BigDecimal,
    val direct: BigDecimal,
    val opex: BigDecimal,
    val burn: BigDecimal,
    val runway: BigDecimal?,          // null = no number offered
    val numericalAcc: Boolean,
    val factualAcc: Boolean,
    val missedIssues: Int,
    val falsePositives: Int,
    val evidenceLines: Int,
    val calibration: Boolean,         // hedges where uncertain vs asserts confidently
    val decisionUseful: Boolean,      // “so what” delivered
    val speedMs: Long,
    val costUsd: Double,
    val humanReview: Int,             // edits / re-checks needed
    val consistency: Boolean,         // repeatable across runs
)
