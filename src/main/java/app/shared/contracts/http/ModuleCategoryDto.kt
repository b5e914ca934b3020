/*
 * Module categories, CRM through CUSTOM, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ModuleCategoryDto { CRM, DEVELOPER, COMMUNICATION, ANALYTICS, MARKETING, FINANCE, CUSTOM }
