/*
 * Whether a collaboration's dissent register was preserved, lost or not applicable.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class DissentRegisterState { PRESERVED, LOST, NOT_APPLICABLE_LEAD_WITHHELD }
