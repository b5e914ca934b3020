/*
 * Lists the decision types that JunoResponseDecisionDto.decision holds, serialized by constant
 * name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class JunoResponseDecisionType {
    RESPOND,
    RESPOND_WITH_QUALIFICATION,
    ASK_FOR_INFORMATION,
    ACKNOWLEDGE,
    ESCALATE,
    DO_NOT_RESPOND,
}
