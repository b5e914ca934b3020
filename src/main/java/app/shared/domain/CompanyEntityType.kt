/*
 * The kinds of discovered company thing a CompanyEntity can describe.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyEntityType { REPOSITORY, SERVICE, PRODUCT, CAPABILITY, ARCHITECTURE, EXECUTIVE, DATA_STORE, INTEGRATION }
