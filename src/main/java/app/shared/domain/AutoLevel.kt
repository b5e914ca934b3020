package app.shared.domain

import kotlinx.serialization.Serializable

/** Executive autonomy ladder; a level covers every risk class whose required level ranks at or below it. */
@Serializable
enum class AutoLevel(val rank: Int) {
    /**
     * Example: L3_EXTERNAL_ACTION (rank 3) covers an action that requires L2 (rank 2).
     */
    L0_OBSERVE(0),
    L1_INTERNAL_LOW_RISK(1),
    L2_MATERIAL_INTERNAL(2),
    L3_EXTERNAL_ACTION(3),
    L4_HIGH_IMPACT(4),
}
