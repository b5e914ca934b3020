package app.host.executive

import kotlinx.serialization.Serializable

/**
 * Where a piece of incoming work came from.
 */
@Serializable
enum class ConductorIntakeSource {
    /**
     * Values serialize by constant name; renaming or removing one breaks decoding stored records.
     */
    TRELLO_CARD,
    GITHUB_ISSUE,
    BUG_REPORT,
    SECURITY_FINDING,
    QUALITY_GATE,
    CUSTOMER_FEEDBACK,
    FOUNDER_HQ_INSTRUCTION
}
