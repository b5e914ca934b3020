/*
 * Serializable two-value tag labelling data as live or sandbox fixture.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionDataClassification {
    LIVE,
    SANDBOX_FIXTURE
}
