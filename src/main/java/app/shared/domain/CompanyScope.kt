/*
 * Three scopes of company work: tactical, operational and strategic.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CompanyScope { TACTICAL, OPERATIONAL, STRATEGIC }
