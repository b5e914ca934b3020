package app.host.commercial

import kotlinx.serialization.Serializable

/** Shows that every executive keeps working while an external provider gate is closed. */
@Serializable
data class DegradedModeVerificationDto(
    val externalProviderBlocked: String,
    val gateState: String,
    val ariaCanPlan: Boolean,
    val junoCanDraft: Boolean,
    val rhysCanManage: Boolean,
    val calderCanManage: Boolean,
    val ezraCanPrepare: Boolean,
    val blockedActionOnlyAtExternalSend: Boolean,
    val systemBusinessLogicFails: Boolean,
    val degradedModeProven: Boolean,
    val limitationNote: List<String>,
)
