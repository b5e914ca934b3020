package app.shared.domain

import kotlinx.serialization.Serializable

/** DMARC policy stages, advanced one at a time: none, then quarantine, then reject. */
@Serializable
enum class DmarcEnforcementStage { NONE, QUARANTINE, REJECT }
