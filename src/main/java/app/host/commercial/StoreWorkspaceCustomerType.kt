/*
 * A serializable enum with two customer kinds, which kotlinx serialization encodes by constant
 * name by default.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class StoreWorkspaceCustomerType {
    INDIVIDUAL,
    ORGANISATION
}
