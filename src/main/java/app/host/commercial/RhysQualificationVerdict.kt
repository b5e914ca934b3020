/*
 * Serializable four-way outcome of qualification, ranging from QUALIFY to DISQUALIFY.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class RhysQualificationVerdict {
    QUALIFY, CONTINUE_DISCOVERY, DEFER, DISQUALIFY
}
