/*
 * Serializable enum of four store commercial categories, encoded under their constant names.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class StoreCommercialCategory {
    COLTER_STORE_PRODUCT,
    PRIVATE_WORKSPACE_AGENT,
    ASSESSMENT_ONE_TIME,
    HOSTING_SUBSCRIPTION,
}
